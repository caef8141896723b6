/*
 * Sends HTTP requests with Apache HttpClient and keeps one session cookie by hand. Each public
 * method builds a request, with its JSON in a body or in the query, and passes it to execute.
 * execute adds the stored session cookie, runs the request, saves any new session id and turns the
 * answer into either a parsed response or a RestError. Both @AfterInject methods must have run
 * before the first request, since execute uses mHttpClient and mSessionId.
 */
package com.dordedor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each request method runs synchronously and ends in callOnComplete. The generated subclass moves
 * the requests to a background thread and callOnComplete to the main thread.
 */
@EBean
public class RestClientImplApache {
    /**
     * Cookie name read from Set-Cookie headers and sent in the Cookie header; PREF_SESSION_ID is
     * the preferences key that keeps its value across restarts.
     */
    private static final String SESSION_COOKIE = "sessionid";
    private static final String PREF_SESSION_ID = "sessionId";
    
    @RootContext
    Context mContext;
    
    private HttpClient mHttpClient;
    private String mSessionId;
    
    @AfterInject
    void loadSessionId() {
        // Reads the id saved by keepSessionId, so a new instance or a restarted process reuses the
        // last session.
        mSessionId = getPreferences().getString(PREF_SESSION_ID, null);
    }
    
    /**
     * The client keeps no cookies of its own: the session cookie alone is sent, by hand.
     */
    @AfterInject
    void initHttpClient() {
        mHttpClient = HttpClients.custom().disableCookieManagement().build();
    }
    
    @UiThread
    public <T> void callOnComplete(RestClient.OnRequestComplete<T> onComplete, RestClient.RestError error, T response) {
        onComplete.onComplete(error, response);
    }
    
    @Background
    public <T> void post(String url, JSONObject params, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        execute(withEntity(new HttpPost(url), jsonEntity(params)), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void get(String url, JSONObject params, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        execute(new HttpGet(withQuery(url, params)), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void put(String url, JSONObject params, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        execute(withEntity(new HttpPut(url), jsonEntity(params)), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void post(String url, HttpEntity entity, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        execute(withEntity(new HttpPost(url), entity), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void put(String url, HttpEntity entity, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        execute(withEntity(new HttpPut(url), entity), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void delete(String url, JSONObject params, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        execute(new HttpDelete(withQuery(url, params)), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void postGzip(String url, JSONObject params, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        // GzipCompressingEntity compresses the JSON body and adds Content-Encoding gzip, keeping
        // the JSON Content-Type.
        execute(withEntity(new HttpPost(url), new GzipCompressingEntity(jsonEntity(params))), true, onComplete, responseClass);
    }
    
    @Background
    public <T> void getNoCookie(String url, JSONObject params, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        // Passes sendSession false; keepSessionId still runs on the answer, so a session cookie it
        // returns replaces the stored one.
        execute(new HttpGet(withQuery(url, params)), false, onComplete, responseClass);
    }
    
    private <T> void execute(HttpUriRequest request, boolean sendSession, RestClient.OnRequestComplete<T> onComplete, Class<T> responseClass) {
        // The Cookie header carries only sessionid=<id>, for example sessionid=s3cret, because the
        // client itself keeps no cookies.
        if (sendSession && mSessionId != null) {
            request.addHeader("Cookie", SESSION_COOKIE + "=" + mSessionId);
        }
        
        int statusCode = 0;
        RestClient.RestError error = null;
        T response = null;
        try {
            HttpResponse httpResponse = mHttpClient.execute(request);
            // Read before the status check, so even an error answer can set a new session.
            keepSessionId(httpResponse);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            // A missing entity counts as an empty body, so a 204 answer gives a parse error for
            // the JSON types and an empty String otherwise.
            String body = (entity != null) ? EntityUtils.toString(entity, "UTF-8") : "";
            // Any status outside 200 to 299 gives a RestError with the body as message; a 404 with
            // body no such page becomes 404 and that text.
            if (statusCode < 200 || statusCode >= 300) {
                error = new RestClient.RestError(statusCode, body);
            } else {
                response = parse(body, responseClass);
            }
        } catch (IOException e) {
            // Status is 0 here even if the status line was already read when reading failed.
            error = new RestClient.RestError(0, e.getMessage());
        } catch (JSONException e) {
            // Parse failures keep the status already read, for example a 200 whose body is not the
            // requested JSON type.
            error = new RestClient.RestError(statusCode, e.getMessage());
        }
        callOnComplete(onComplete, error, response);
    }
    
    private void keepSessionId(HttpResponse httpResponse) {
        for (Header header : httpResponse.getHeaders("Set-Cookie")) {
            // Keeps only the first name=value pair before any attribute: sessionid=s3cret; Path=/;
            // HttpOnly gives [sessionid, s3cret], and the limit of 2 keeps any = inside the value.
            String[] cookie = header.getValue().split(";", 2)[0].split("=", 2);
            // Pairs with no = are skipped; with several matching headers the last one wins.
            if (cookie.length == 2 && cookie[0].trim().equals(SESSION_COOKIE)) {
                mSessionId = cookie[1].trim();
                getPreferences().edit().putString(PREF_SESSION_ID, mSessionId).apply();
            }
        }
    }
    
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    
    private static <T> T parse(String body, Class<T> responseClass) throws JSONException {
        // Compares the Class exactly, so only JSONObject and JSONArray are parsed; any other class
        // gets the body string through cast.
        if (responseClass == JSONObject.class) {
            return responseClass.cast(new JSONObject(body));
        } else if (responseClass == JSONArray.class) {
            return responseClass.cast(new JSONArray(body));
        }
        return responseClass.cast(body);
    }
    
    private static HttpUriRequest withEntity(HttpEntityEnclosingRequestBase request, HttpEntity entity) {
        request.setEntity(entity);
        return request;
    }
    
    /**
     * String.valueOf writes a null params as the text null; the content type is application/json;
     * charset=UTF-8.
     */
    private static HttpEntity jsonEntity(JSONObject params) {
        return new StringEntity(String.valueOf(params), ContentType.APPLICATION_JSON);
    }
    
    private static String withQuery(String url, JSONObject params) {
        if (params == null) {
            return url;
        }
        
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString gives each value as text, so the number 2 becomes n=2.
            pairs.add(new BasicNameValuePair(key, params.optString(key)));
        }
        // Form encoding in UTF-8: {q: a b&ü, n: 2} becomes ?q=a+b%26%C3%BC&n=2, in the object's
        // key order.
        return url + "?" + URLEncodedUtils.format(pairs, "UTF-8");
    }
}
