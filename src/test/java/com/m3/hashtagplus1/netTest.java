/*
 * Calls net.setNet against a local MockWebServer and records what the request carried and which
 * callback fired. Each call builds a fresh net, passes a Result as its callback and blocks on
 * Result's latch until either onFailure or onResponse arrives. The cases cover POST and GET
 * bodies, the fixed headers, caller headers given as a JSON array of key/value objects, error
 * statuses, refused connections, gzip replies and the cookie JSON that is returned and passed back
 * in.
 */
package com.m3.hashtagplus1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class netTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // The fixed-header check compares userAgent_ against this static value, so it has to be
        // set before any call.
        net.web_userAgent = "test-agent";
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void postSendsParametersWithFixedAndCallerHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        // The exact millisecond net uses is not known, so the time just before and just after the
        // call brackets it.
        long before = System.currentTimeMillis();
        Result result = call("post", "", "a=1&b=two", "[{\"key\":\"pkg\",\"value\":\"caller\"}]");
        long after = System.currentTimeMillis();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("a=1&b=two", request.getBody().readUtf8());
        assertEquals("caller", request.getHeader("pkg"));
        assertFixedHeaders(request);
        boolean ttpodIsMillisThenAction = false;
        // Tries each millisecond in the window: ttpod is expected to be sha256 of that time
        // followed by the action, for example sha256("1700000000000login").
        for (long t = before; t <= after; t++) {
            ttpodIsMillisThenAction |= net.sha256(t + "login").equals(request.getHeader("ttpod"));
        }
        assertTrue(ttpodIsMillisThenAction);

        assertEquals("login", result.accion);
        assertTrue(result.msg.getJSONObject("response").getBoolean("ok"));
        // A reply that sets no cookies still comes with an empty "cookie" array.
        assertEquals(0, result.msg.getJSONArray("cookie").length());
    }

    @Test
    public void getWithMalformedHeadersStillSendsFixedOnesAndPassesTextOn() throws Exception {
        server.enqueue(new MockResponse().setBody("plain text"));
        // The headers argument is not JSON, but the request must still go out. pkg then falls back
        // to the package name, and a non-JSON body is passed on as a plain string under
        // "response".
        Result result = call("get", "", "a=1", "not json");

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // GET sends no body even though parameters are given.
        assertEquals(0, request.getBodySize());
        assertEquals("com.m3.hashtagplus1", request.getHeader("pkg"));
        assertFixedHeaders(request);
        assertEquals("plain text", result.msg.getString("response"));
    }

    @Test
    public void errorStatusReachesCallBackWithItsCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        // A 404 arrives through onResponse with its status code rather than through onFailure.
        assertEquals(404, call("get", "", "", "[]").code);
    }

    @Test
    public void unreachableServerReachesOnFailure() throws Exception {
        // The URL is captured before shutdown so that the call targets a port where nothing is
        // listening any more.
        String url = server.url("/").toString();
        server.shutdown();
        Result result = call(url, "get", "", "", "[]");
        // Only onFailure fires here, so msg stays null while accion still echoes "login".
        assertNull(result.msg);
        assertEquals("login", result.accion);
        assertTrue(result.failure, result.failure.contains("ConnectException"));
    }

    @Test
    public void sha256GivesLowercaseHex() {
        // The result must be lowercase hex with two digits per byte, 64 characters for the 32-byte
        // digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", net.sha256("abc"));
    }

    @Test
    public void gzipReplyIsUnzipped() throws Exception {
        Buffer zipped = new Buffer();
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
            sink.writeUtf8("{\"zipped\":1}");
        }
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped));
        // Because the caller asks for gzip itself, the test expects net to return the inflated
        // JSON rather than the compressed bytes.
        Result result = call("get", "", "", "[{\"key\":\"Accept-Encoding\",\"value\":\"gzip\"}]");
        assertEquals(1, result.msg.getJSONObject("response").getInt("zipped"));
    }

    @Test
    public void cookiesSetByAReplyAreSentOnTheNextCall() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc123; Path=/").setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        JSONArray cookies = call("get", "", "", "[]").msg.getJSONArray("cookie");
        // Each returned cookie is an object whose "cookie" field holds the cookie in the form
        // shown, with the attribute name lowercased.
        assertEquals("sid=abc123; path=/", cookies.getJSONObject(0).getString("cookie"));

        // The cookies passed in are applied for net.cooDomain, so it must point at the mock server
        // for the Cookie header to be sent.
        net.cooDomain = server.url("/").toString();
        call("get", cookies.toString(), "", "[]");
        // Skips the first request, which carried no cookie, so that the next one taken is the call
        // that passed the cookies back.
        server.takeRequest();
        assertEquals("sid=abc123", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void aRejectedCookieIsLeftOutAndTheCallStillGoesThrough() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        net.cooDomain = server.url("/").toString();
        // The second cookie names another domain and is dropped. The request still succeeds and
        // carries only sid.
        Result result = call("get", "[{\"cookie\":\"sid=abc123\"},{\"cookie\":\"other=1; domain=example.com\"}]", "", "[]");
        assertEquals(200, result.code);
        assertEquals("sid=abc123", server.takeRequest().getHeader("Cookie"));
    }

    private static void assertFixedHeaders(RecordedRequest request) {
        assertEquals(net.v, request.getHeader("_v_"));
        assertEquals("1", request.getHeader("version_app"));
        assertEquals("test-agent", request.getHeader("userAgent_"));
        // time must be all digits and ttpod a 64-character lowercase hex digest. fcm equals
        // MainActivity.fcm, which stays empty.
        assertTrue(request.getHeader("time").matches("\\d+"));
        assertTrue(request.getHeader("ttpod").matches("[0-9a-f]{64}"));
        assertEquals(MainActivity.fcm, request.getHeader("fcm"));
    }

    private Result call(String metodo, String cookie, String parametros, String headers) throws Exception {
        return call(server.url("/api").toString(), metodo, cookie, parametros, headers);
    }

    /**
     * Every call uses the action "login". If neither callback fires within 10 s, the assertion
     * fails the test instead of letting it hang.
     */
    private static Result call(String url, String metodo, String cookie, String parametros, String headers) throws Exception {
        Result result = new Result();
        net n = new net();
        n.setOnCallBack(result);
        n.setNet(url, metodo, "login", cookie, parametros, headers);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Holds whichever callback fired. The latch's countDown happens-before await returns, so the
     * test thread sees these fields even though they are written on the callback's thread.
     */
    private static class Result implements net.CallBack {
        final CountDownLatch done = new CountDownLatch(1);
        String failure, accion;
        JSONObject msg;
        int code;

        @Override
        public void onFailure(String msg, String accion) {
            failure = msg;
            this.accion = accion;
            done.countDown();
        }

        @Override
        public void onResponse(int code, String accion, JSONObject msg, String msgAsli) {
            this.code = code;
            this.msg = msg;
            this.accion = accion;
            done.countDown();
        }
    }
}
