/*
 * Gives the app one entry point for HTTP calls: every method passes its arguments unchanged to the
 * single RestClientImplApache this singleton holds, which sends the request and reports back
 * through OnRequestComplete. JSONObject params become the query for get and delete and a JSON body
 * for post and put, while the HttpEntity overloads send the entity as it is.
 */
package com.dordedor.util;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * The one shared client of the app. Each request is handed on to the Apache implementation,
 * which runs it in the background and calls onComplete on the main thread.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RestClient {
    public interface OnRequestComplete<T> {
        /**
         * error is null on success, response is null on failure.
         */
        void onComplete(RestError error, T response);
    }
    
    public static class RestError {
        /**
         * The HTTP status code, or 0 where no answer came.
         */
        public final int statusCode;
        /**
         * The error response's body, or the exception's message.
         */
        public final String message;
        
        public RestError(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }
    }
    
    /**
     * Held by the singleton, so all calls through RestClient share one implementation, its HTTP
     * client and its session id.
     */
    @Bean
    RestClientImplApache mImplApache;
    
    /**
     * responseClass picks the parse: JSONObject or JSONArray are parsed from the body, and String
     * gets the body text.
     */
    public <T> void post(String url, JSONObject params, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.post(url, params, onComplete, responseClass);
    }
    
    public <T> void get(String url, JSONObject params, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.get(url, params, onComplete, responseClass);
    }
    
    public <T> void put(String url, JSONObject params, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.put(url, params, onComplete, responseClass);
    }
    
    public <T> void post(String url, HttpEntity entity, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.post(url, entity, onComplete, responseClass);
    }
    
    public <T> void put(String url, HttpEntity entity, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.put(url, entity, onComplete, responseClass);
    }
    
    public <T> void delete(String url, JSONObject params, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.delete(url, params, onComplete, responseClass);
    }
    
    /**
     * Same JSON body as post, gzip-compressed and sent with a gzip Content-Encoding.
     */
    public <T> void postGzip(String url, JSONObject params, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.postGzip(url, params, onComplete, responseClass);
    }
    
    /**
     * Like get, but sends no session cookie; a session cookie in the answer is still stored.
     */
    public <T> void getNoCookie(String url, JSONObject params, OnRequestComplete<T> onComplete, Class<T> responseClass) {
        mImplApache.getNoCookie(url, params, onComplete, responseClass);
    }
}
