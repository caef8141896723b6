/*
 * Runs RestClient against a local HttpServer and checks both what goes over the wire and what
 * reaches the callback. The server's answer handler records each request in seen and cookie. call
 * sends one request and idles the main looper until Answer has run, which must happen on the main
 * thread and exactly once. The four tests cover JSON queries and bodies, raw and gzip bodies,
 * failures and the session cookie.
 */
package com.dordedor.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.GZIPInputStream;

@RunWith(HttpClientTestRunner.class)
public class RestClientTest {
    /**
     * Records the last result and counts callbacks, so call can wait for one and tell a second
     * call from none.
     */
    static class Answer<T> implements RestClient.OnRequestComplete<T> {
        RestClient.RestError error;
        T response;
        int calls;

        @Override
        public void onComplete(RestClient.RestError error, T response) {
            // Fails if the @UiThread hand-off did not reach the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            this.error = error;
            this.response = response;
            calls++;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /** The last request: method, URI, Content-Type, Content-Encoding and the un-gzipped body. */
    private volatile String seen;
    /** The Cookie header of the last request. */
    private volatile String cookie;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** /login sets the session cookie, /missing is a 404, /list answers an array, the rest an object. */
    private void answer(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String encoding = headers.getFirst("Content-Encoding");
        InputStream in = exchange.getRequestBody();
        // Written on the server's thread and read by the test thread after the callback, hence the
        // volatile fields; a missing header prints as null and an empty body leaves a trailing
        // space.
        seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + headers.getFirst("Content-Type") + " " + encoding
                + " " + new String(("gzip".equals(encoding) ? new GZIPInputStream(in) : in).readAllBytes(), UTF_8);
        cookie = headers.getFirst("Cookie");

        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login")) {
            // Only /login sets the cookie, with attributes after the value to exercise
            // keepSessionId's parsing.
            exchange.getResponseHeaders().add("Set-Cookie", "sessionid=s3cret; Path=/; HttpOnly");
        }
        byte[] body = (path.equals("/missing") ? "no such page" : path.equals("/list") ? "[1,2]" : "{\"ok\":true}").getBytes(UTF_8);
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    interface Call<T> {
        void send(Answer<T> answer, Class<T> type);
    }

    /** Sends the request and idles the main looper until the callback has run once. */
    private <T> Answer<T> call(Class<T> type, Call<T> call) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        call.send(answer, type);
        // Up to 1000 rounds of 10 ms, about 10 seconds, each idling the main looper so the posted
        // callback can run.
        for (int i = 0; i < 1000 && answer.calls == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one call: the request ended in one callback, not none or two.
        assertEquals(1, answer.calls);
        return answer;
    }

    @Test
    public void jsonCallsSendQueryOrBodyAndParseTheAnswer() throws Exception {
        RestClient client = RestClient_.getInstance_(context);
        JSONObject params = new JSONObject().put("q", "a b&ü").put("n", 2);
        Answer<JSONObject> get = call(JSONObject.class, (a, type) -> client.get(base + "/items", params, a, type));
        // Query example: space becomes +, & becomes %26 and ü its UTF-8 bytes %C3%BC; a GET has no
        // Content-Type, no encoding and an empty body.
        assertEquals("GET /items?q=a+b%26%C3%BC&n=2 null null ", seen);
        assertEquals(true, get.response.getBoolean("ok"));

        call(JSONObject.class, (a, type) -> client.delete(base + "/items/1", params, a, type));
        assertEquals("DELETE /items/1?q=a+b%26%C3%BC&n=2 null null ", seen);

        // /list answers [1,2], parsed as a JSONArray of length 2.
        Answer<JSONArray> post = call(JSONArray.class, (a, type) -> client.post(base + "/list", params, a, type));
        assertEquals("POST /list application/json; charset=UTF-8 null {\"q\":\"a b&ü\",\"n\":2}", seen);
        assertEquals(2, post.response.length());

        // String.class gets the raw body text unparsed.
        Answer<String> put = call(String.class, (a, type) -> client.put(base + "/items/1", params, a, type));
        assertEquals("PUT /items/1 application/json; charset=UTF-8 null {\"q\":\"a b&ü\",\"n\":2}", seen);
        assertEquals("{\"ok\":true}", put.response);
    }

    @Test
    public void postGzipAndEntitiesSendTheirBodies() throws Exception {
        RestClient client = RestClient_.getInstance_(context);
        JSONObject params = new JSONObject().put("name", "x");
        call(JSONObject.class, (a, type) -> client.postGzip(base + "/items", params, a, type));
        // The server un-gzips the body; the JSON Content-Type survives the compression.
        assertEquals("POST /items application/json; charset=UTF-8 gzip {\"name\":\"x\"}", seen);

        call(JSONObject.class, (a, type) -> client.post(base + "/form", new StringEntity("a=1", ContentType.APPLICATION_FORM_URLENCODED), a, type));
        // An entity keeps its own content type, here the form type with StringEntity's default
        // charset ISO-8859-1.
        assertEquals("POST /form application/x-www-form-urlencoded; charset=ISO-8859-1 null a=1", seen);
        call(JSONObject.class, (a, type) -> client.put(base + "/raw", new ByteArrayEntity("bytes".getBytes(UTF_8)), a, type));
        // ByteArrayEntity sets no Content-Type, so the header is absent.
        assertEquals("PUT /raw null null bytes", seen);
    }

    @Test
    public void failuresGiveARestErrorWithTheStatusOrZero() throws Exception {
        RestClient client = RestClient_.getInstance_(context);
        Answer<JSONObject> missing = call(JSONObject.class, (a, type) -> client.get(base + "/missing", null, a, type));
        // A 404 carries the body as message and a null response.
        assertEquals("404 no such page null", missing.error.statusCode + " " + missing.error.message + " " + missing.response);

        // Asking for a JSONArray from an object body fails in parsing and keeps the status 200.
        assertEquals(200, call(JSONArray.class, (a, type) -> client.get(base + "/items", null, a, type)).error.statusCode);

        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the request fails
        // with status 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(0, call(JSONObject.class, (a, type) -> client.get("http://127.0.0.1:" + closedPort, null, a, type)).error.statusCode);
    }

    @Test
    public void theSessionCookieIsKeptStoredAndSentButNotByGetNoCookie() throws Exception {
        // earlier loads its session id before the login, so it starts with none.
        RestClientImplApache_ earlier = RestClientImplApache_.getInstance_(context);
        RestClientImplApache_ client = RestClientImplApache_.getInstance_(context);
        // The login request goes out without a cookie, and its answer stores s3cret.
        call(JSONObject.class, (a, type) -> client.post(base + "/login", new JSONObject(), a, type));
        assertNull(cookie);
        call(JSONObject.class, (a, type) -> client.get(base + "/items", null, a, type));
        assertEquals("sessionid=s3cret", cookie);
        // getNoCookie leaves the header out even though a session is stored.
        call(JSONObject.class, (a, type) -> client.getNoCookie(base + "/items", null, a, type));
        assertNull(cookie);

        // A new instance reads the stored id from the preferences.
        call(JSONObject.class, (a, type) -> RestClientImplApache_.getInstance_(context).get(base + "/items", null, a, type));
        assertEquals("sessionid=s3cret", cookie);
        // After rebind the earlier instance also sends the stored id.
        earlier.rebind(context);
        call(JSONObject.class, (a, type) -> earlier.get(base + "/items", null, a, type));
        assertEquals("sessionid=s3cret", cookie);
    }
}
