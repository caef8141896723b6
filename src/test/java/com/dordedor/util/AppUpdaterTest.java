/*
 * Checks AppUpdater_ scope and injection: every getInstance_ gives a new bean, all sharing the
 * singleton RestClient_, and rebind swaps in a new root context.
 */
package com.dordedor.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs the httpclient classes because building an AppUpdater_ injects RestClient and its Apache
 * implementation.
 */
@RunWith(HttpClientTestRunner.class)
public class AppUpdaterTest {
    @Test
    public void eachInstanceIsNewAndHoldsTheSharedRestClient() {
        Context context = RuntimeEnvironment.getApplication();
        AppUpdater_ first = AppUpdater_.getInstance_(context);
        AppUpdater_ second = AppUpdater_.getInstance_(context);
        assertNotSame(first, second);
        assertSame(RestClient_.getInstance_(context), first.mRestClient);
        assertSame(first.mRestClient, second.mRestClient);

        Context other = new ContextWrapper(context);
        first.rebind(other);
        assertSame(other, first.mContext);
    }
}
