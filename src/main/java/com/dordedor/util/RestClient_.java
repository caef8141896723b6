/*
 * Keeps one process-wide RestClient_, created on first request from the application context so no
 * activity is held. It gets a freshly built RestClientImplApache_ as its implementation.
 */
package com.dordedor.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RestClient_
    extends RestClient
{

    private Context context_;
    private static RestClient_ instance_;

    private RestClient_(Context context) {
        context_ = context;
    }

    public static RestClient_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RestClient_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mImplApache = RestClientImplApache_.getInstance_(context_);
    }

}
