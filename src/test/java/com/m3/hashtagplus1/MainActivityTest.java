/*
 * Starts the launcher activity under Robolectric and checks the text view it fills: once with a
 * mock server listening where the app's server_url resource points, once with nothing listening
 * there. startAndWaitForReply builds the activity, then polls the reply view while draining the
 * main looper, because the activity posts its result back with runOnUiThread.
 */
package com.m3.hashtagplus1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebSettings;
import android.widget.TextView;

import java.net.InetAddress;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheServersReply() throws Exception {
        // The mock server must bind to the host and port taken from server_url, because the
        // activity always sends its request to that resource.
        HttpUrl url = HttpUrl.get(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
            server.start(InetAddress.getByName(url.host()), url.port());
            TextView reply = startAndWaitForReply();
            // The test expects the raw body to arrive wrapped under a "response" key, so {"ok":1}
            // shows as an object whose response.ok is 1.
            assertEquals(1, new JSONObject(reply.getText().toString()).getJSONObject("response").getInt("ok"));
            RecordedRequest request = server.takeRequest();
            assertEquals(url.encodedPath(), request.getPath());
            // onCreate stores the default WebView user agent in net.web_userAgent, and the request
            // is expected to carry it in the userAgent_ header.
            assertEquals(WebSettings.getDefaultUserAgent(reply.getContext()), request.getHeader("userAgent_"));
        }
    }

    @Test
    public void showsTheFailureWhenNoServerAnswers() throws Exception {
        // No server is started, so the connection is refused and onFailure's message, which is
        // expected to name ConnectException, becomes the view text.
        TextView reply = startAndWaitForReply();
        assertTrue(reply.getText().toString(), reply.getText().toString().contains("ConnectException"));
    }

    private static TextView startAndWaitForReply() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView reply = activity.findViewById(R.id.activity_main_reply);
        // Waits up to 200 × 50 ms = 10 s and stops as soon as the view has text. Idling the main
        // looper runs the posted setText, which would otherwise never execute in the test.
        for (int i = 0; i < 200 && reply.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }
}
