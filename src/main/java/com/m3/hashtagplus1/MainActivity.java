package com.m3.hashtagplus1;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * The launcher activity: sets what net reads, sends one request to the app's server and shows
 * the reply, or the failure message.
 */
public class MainActivity extends AppCompatActivity {

    /** The push token. Push messaging is not part of this project: it stays empty. */
    public static String fcm = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView reply = findViewById(R.id.activity_main_reply);

        net.web_userAgent = WebSettings.getDefaultUserAgent(this);
        net.cooDomain = getString(R.string.server_url);

        net n = new net();
        n.setOnCallBack(new net.CallBack() {
            @Override
            public void onFailure(String msg, String accion) {
                runOnUiThread(() -> reply.setText(msg));
            }

            @Override
            public void onResponse(int code, String accion, JSONObject msg, String msgAsli) {
                runOnUiThread(() -> reply.setText(msg.toString()));
            }
        });
        n.setNet(net.cooDomain, "get", "start", "", "", "[]");
    }
}
