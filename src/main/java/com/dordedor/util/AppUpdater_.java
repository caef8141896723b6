/*
 * Builds an AppUpdater bound to a context, setting that context and the shared RestClient_
 * instance. Each getInstance_ call makes a new object, and rebind swaps the context and repeats
 * the setup.
 */
package com.dordedor.util;

import android.content.Context;

public final class AppUpdater_
    extends AppUpdater
{

    private Context context_;

    private AppUpdater_(Context context) {
        context_ = context;
        init_();
    }

    public static AppUpdater_ getInstance_(Context context) {
        return new AppUpdater_(context);
    }

    private void init_() {
        mContext = context_;
        mRestClient = RestClient_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
