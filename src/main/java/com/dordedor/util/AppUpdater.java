/*
 * A bean holding the root context and the shared RestClient; each request for it yields a new
 * instance.
 */
package com.dordedor.util;

import android.content.Context;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class AppUpdater {
    @RootContext
    Context mContext;
    
    @Bean
    RestClient mRestClient;
}
