/*
 * Wraps the Apache-based REST client so that each request method runs its superclass
 * implementation on a BackgroundExecutor worker thread and returns to the caller at once, while
 * completion callbacks are posted to the main thread. The eight request overrides all follow the
 * same pattern: capture the arguments as finals, queue a task, call the matching super method
 * inside it, and hand any Throwable to the default uncaught exception handler. getInstance_ builds
 * a new object per call, and init_ sets the context, then loads the session id and builds the HTTP
 * client.
 */
package com.dordedor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.HttpEntity;
import org.json.JSONObject;

public final class RestClientImplApache_
    extends RestClientImplApache
{

    private Context context_;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private RestClientImplApache_(Context context) {
        context_ = context;
        init_();
    }

    public static RestClientImplApache_ getInstance_(Context context) {
        return new RestClientImplApache_(context);
    }

    /**
     * mContext is assigned before loadSessionId and initHttpClient run, and rebind repeats the
     * whole sequence for a new context.
     */
    private void init_() {
        mContext = context_;
        loadSessionId();
        initHttpClient();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Whenever this is invoked, including from a worker thread during a request, delivery through
     * the superclass is deferred to the main thread, so results arrive after this method has
     * returned.
     */
    @Override
    public <T> void callOnComplete(final RestClient.OnRequestComplete<T> onComplete, final RestClient.RestError error, final T response) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                RestClientImplApache_.super.callOnComplete(onComplete, error, response);
            }

        }
        );
    }

    @Override
    public <T> void post(final String url, final JSONObject params, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        // The caller is not blocked; the request itself runs later on the executor's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.post(url, params, onComplete, responseClass);
                } catch (Throwable throwable) {
                    // The error goes to the process-wide default handler rather than back to the
                    // caller, who has already returned.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    @Override
    public <T> void get(final String url, final JSONObject params, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.get(url, params, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    @Override
    public <T> void put(final String url, final JSONObject params, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.put(url, params, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    /**
     * Entity variant of post: the prebuilt HttpEntity is handed to the superclass instead of a
     * JSONObject.
     */
    @Override
    public <T> void post(final String url, final HttpEntity entity, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.post(url, entity, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    @Override
    public <T> void put(final String url, final HttpEntity entity, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.put(url, entity, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    /**
     * Because this returns void and runs later, its outcome can reach the caller only through
     * onComplete or the uncaught handler.
     */
    @Override
    public <T> void delete(final String url, final JSONObject params, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.delete(url, params, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    /**
     * Also dispatched to a worker, so the superclass postGzip work stays off the calling thread.
     */
    @Override
    public <T> void postGzip(final String url, final JSONObject params, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.postGzip(url, params, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    /**
     * Runs the superclass getNoCookie on a worker thread like the others; how it differs from get
     * is decided in the superclass.
     */
    @Override
    public <T> void getNoCookie(final String url, final JSONObject params, final RestClient.OnRequestComplete<T> onComplete, final Class<T> responseClass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    RestClientImplApache_.super.getNoCookie(url, params, onComplete, responseClass);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

}
