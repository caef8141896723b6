/*
 * Tracks whether the app has any started activity, using a singleton that three base activity
 * classes feed from their onStart and onStop callbacks. When nothing is recorded as active, a
 * start emits that activity on didEnterForeground, and every start then records its activity as
 * the active one. A stop clears the record and emits on didEnterBackground only when the stopping
 * activity is the one recorded. So when the next activity starts before the previous one stops, no
 * background event fires during the switch.
 */
package com.dordedor.util;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;

import org.androidannotations.annotations.EBean;

import rx.subjects.PublishSubject;

@EBean(scope = EBean.Scope.Singleton)
public class ActivityLifecycleManager {
    /**
     * Subscribers only receive transitions emitted after they subscribe, so a late subscriber
     * should read isForeground for the current state.
     */
    public PublishSubject<Activity> didEnterForeground = PublishSubject.create();
    public PublishSubject<Activity> didEnterBackground = PublishSubject.create();
    
    /**
     * Most recently started activity that has not yet stopped; null means the app is in the
     * background.
     */
    private Activity mActiveActivity;
    
    private void activityStarted(Activity activity) {
        if (mActiveActivity == null) {
            didEnterForeground(activity);
        }
        mActiveActivity = activity;
    }
    
    /**
     * The check is by identity, so a stop from an activity already replaced by a newer start is
     * ignored.
     */
    private void activityStopped(Activity activity) {
        if (mActiveActivity == activity) {
            mActiveActivity = null;
            didEnterBackground(activity);
        }
    }
    
    private void didEnterForeground(Activity activity) {
        didEnterForeground.onNext(activity);
    }
    
    private void didEnterBackground(Activity activity) {
        didEnterBackground.onNext(activity);
    }
    
    public boolean isForeground() {
        return (mActiveActivity != null);
    }
    
    public Activity getActiveActivity() {
        return mActiveActivity;
    }
    
    public static class ALMActivity extends Activity {
        private ActivityLifecycleManager mActivityLifecycleManager;

        /**
         * The singleton is fetched here so it is set before onStart or onStop report to it; the
         * two classes below repeat this pattern.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            mActivityLifecycleManager = ActivityLifecycleManager_.getInstance_(this);
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onStart() {
            super.onStart();
            mActivityLifecycleManager.activityStarted(this);
        }
        
        @Override
        public void onStop() {
            super.onStop();
            mActivityLifecycleManager.activityStopped(this);
        }
    }
    
    public static class ALMFragmentActivity extends FragmentActivity {
        private ActivityLifecycleManager mActivityLifecycleManager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            mActivityLifecycleManager = ActivityLifecycleManager_.getInstance_(this);
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onStart() {
            super.onStart();
            mActivityLifecycleManager.activityStarted(this);
        }
        
        @Override
        public void onStop() {
            super.onStop();
            mActivityLifecycleManager.activityStopped(this);
        }
    }
    
    public static class ALMPreferenceActivity extends PreferenceActivity {
        private ActivityLifecycleManager mActivityLifecycleManager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            mActivityLifecycleManager = ActivityLifecycleManager_.getInstance_(this);
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onStart() {
            super.onStart();
            mActivityLifecycleManager.activityStarted(this);
        }
        
        @Override
        public void onStop() {
            super.onStop();
            mActivityLifecycleManager.activityStopped(this);
        }
    }
}
