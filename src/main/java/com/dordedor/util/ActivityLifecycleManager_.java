/*
 * Hands out one process-wide ActivityLifecycleManager_ bound to the application context.
 * getInstance_ builds it on the first call, with the view-change notifier detached while it is
 * built and put back afterwards, and returns that same object on every later call, whatever
 * context is passed.
 */
package com.dordedor.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivityLifecycleManager_
    extends ActivityLifecycleManager
{

    private Context context_;
    /**
     * A single process-wide instance, created on first request.
     */
    private static ActivityLifecycleManager_ instance_;

    private ActivityLifecycleManager_(Context context) {
        context_ = context;
    }

    public static ActivityLifecycleManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ActivityLifecycleManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
