package com.dorbefen.locationmanager.http;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private RequestQueue queue;
    private TestHost host;
    private final AtomicReference<String> receivedHeader = new AtomicReference<>();
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        Application app = TestHost.reset();
        host = new TestHost().listen();
        // Port 0 lets the system pick a free port, which send reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for all paths: /fail answers 500 and any other path 200. Each request
        // overwrites the recorded X-Device header.
        server.createContext("/", exchange -> {
            receivedHeader.set(exchange.getRequestHeaders().getFirst("X-Device"));
            int status = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            byte[] body = (status == 200 ? "{\"saved\":3}" : "{\"error\":\"down\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body bytes, so the client reads the whole body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Volley delivers answers through a main-looper Handler, so send idles that looper through
        // TestHost.await, or no listener runs.
        queue = Volley.newRequestQueue(app);
        // The configured headers must go out with each HttpRequest. The server records X-Device to
        // check this.
        Settings.configure(app, new JSONObject("{\"headers\":{\"X-Device\":\"unit-7\"}}"));
    }

    @After
    public void tearDown() {
        // Stops the queue's threads and frees the port, so neither outlives the test.
        queue.stop();
        server.stop(0);
    }

    private void send(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        queue.add(new HttpRequest(Request.Method.POST, url, "{\"uuid\":\"a\"}",
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) { answer.set(response); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) { answer.set(error); }
                }));
        // Waits for either listener, for at most five seconds.
        TestHost.await(() -> answer.get() != null);
    }

    @Test
    public void successGivesTheJsonAndPostsTheResponse() throws Exception {
        send("/locations");

        assertEquals(3, ((JSONObject) answer.get()).getInt("saved"));
        assertEquals("unit-7", receivedHeader.get());
        assertEquals(1, host.of(HttpResponse.class).size());
        assertEquals(200, host.of(HttpResponse.class).get(0).status);
    }

    @Test
    public void serverErrorGivesAnErrorWithItsStatus() throws Exception {
        send("/fail");

        // For an HTTP error, the status is in networkResponse, not in the answer body.
        assertEquals(500, ((VolleyError) answer.get()).networkResponse.statusCode);
    }
}
