package com.m3.hashtagplus1;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each setNet call builds its own OkHttpClient and reports back through CallBack. The callback
 * runs on OkHttp's background thread, not the UI thread.
 */
public class net {

    public static String cooDomain = "";
    public static String v = "4";//no confundir con versionApp
    public static String web_userAgent;

    CallBack _callBack;
    public void setOnCallBack(CallBack cb){
        _callBack = cb;
    }


    interface CallBack{
        public void onFailure(String msg, String accion);
        public void onResponse(int code, String accion, JSONObject msg,String msgAsli);
    }

    /**
     * headers is a JSON array of {"key","value"} objects, and these override fixed headers of the
     * same name. If that JSON is malformed, the fixed headers are still sent. Any metodo other
     * than "post" sends a GET, and parametros is ignored.
     */
    public void setNet(String endPointUrl, String metodo, final String accion,String cookie, String parametros, String headers){
        HashMap<String,String> headers2 = new HashMap<String,String>();
        headers2.put("_v_",v);
        headers2.put("pkg",""+"com.m3.hashtagplus1");
        headers2.put("version_app",""+"1");
        headers2.put("userAgent_",""+web_userAgent);
        headers2.put("time",""+System.currentTimeMillis());
        // Hash of the millis followed by accion. For example, "12345login" gives 64 hex chars.
        // This millis reading is separate from the "time" header, so the two can differ.
        String __45TTpod = System.currentTimeMillis()+accion;
        headers2.put("ttpod",""+sha256(""+__45TTpod));
        String ___13Fcm = MainActivity.fcm;
        headers2.put("fcm",""+___13Fcm);
        try {
            JSONArray hArray = new JSONArray(headers);
            for(int h=0;h<hArray.length();h++){
                // A missing "key" or "value" throws, which stops the loop and drops every entry
                // after it.
                headers2.put(hArray.getJSONObject(h).getString("key"),hArray.getJSONObject(h).getString("value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final HashMap<HttpUrl,List<Cookie>> cookieStore = new HashMap<>();


        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10,TimeUnit.SECONDS)
                .readTimeout(30,TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Keeps only the latest non-empty cookie list, and stores it for later
                        // requests to the same url. A response without cookies leaves the earlier
                        // list in place.
                        if(cookies!=null && cookies.size()>0){
                            coooo_xjp = new ArrayList<>();
                            coooo_xjp.addAll(cookies);
                            cookieStore.put(url, cookies);
                        }
                    }
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // A non-empty cookie argument is sent on every request of this call,
                        // including redirects.
                        if(cookie!=null && !cookie.equals("")){
                            return ConvertToCookies_xjp(cookie);
                        }else{
                            List<Cookie> cookies =  cookieStore.get(url);
                            return cookies != null ? cookies : new ArrayList<Cookie>();
                        }
                    }
                }).build();

        Headers headers3 = Headers.of(headers2);
        Request request3 = null;
        if(metodo.equals("post")){
            request3 = new Request.Builder()
                    .url(endPointUrl)
                    .headers(headers3)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), parametros))
                    .build();
        } else {
            request3 = new Request.Builder()
                    .url(endPointUrl)
                    .headers(headers3)
                    .build();
        }
        client.newCall(request3).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(_callBack!=null){
                    _callBack.onFailure(e.toString(),accion);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String ws = GZipper.decodeBody(response);
                JSONObject r_jObj = null;
                try {
                    r_jObj = new JSONObject("" + ws);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject _jsonOutput = null;
                try {
                    _jsonOutput = new JSONObject("{}");
                    if(r_jObj!=null){
                        _jsonOutput.put("response",r_jObj);
                    }else{
                        // A body that is not a JSON object is passed on as plain text under
                        // "response".
                        _jsonOutput.put("response",ws);
                    }
                    // This may be cookies saved by an earlier call on the same instance.
                    _jsonOutput.put("cookie",CookieToJson(coooo_xjp));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_callBack!=null){
                    _callBack.onResponse(response.code(),accion,_jsonOutput,ws);
                }
            }
        });

    }
    List<Cookie> coooo_xjp = new ArrayList<>();

    /**
     * Expects the shape CookieToJson writes: [{"cookie": "<Set-Cookie text>"}]. cooDomain must
     * already hold a valid http or https URL, or HttpUrl.get throws. Entries Cookie.parse rejects
     * are left out.
     */
    public static List<Cookie> ConvertToCookies_xjp(String cookie){
        JSONArray hArray = null;
        try {
            hArray = new JSONArray(""+cookie);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<Cookie> cookies = new ArrayList<>();
        for(int c=0;c<hArray.length();c+=1){
            Cookie cook = null;
            try {
                cook = Cookie.parse(HttpUrl.get(cooDomain), hArray.getJSONObject(c).getString("cookie"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(cook!=null){
                cookies.add(cook);
            }
        }
        return cookies;
    }
    /**
     * Stores each cookie in its Set-Cookie text form so ConvertToCookies_xjp can parse it back.
     */
    public static JSONArray CookieToJson(List<Cookie> cookies){
        JSONArray jArray = new JSONArray();
        for(Cookie c : cookies){
            String uriString = c.toString();
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("cookie",uriString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(jObj);
        }
        return jArray;
    }




    /**
     * Returns lowercase hex with two chars per byte, so 32 bytes give 64 chars.
     */
    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance(""+GZipper.s);
            byte[] hash = digest.digest(base.getBytes(""+""+GZipper.u));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // The 0xff mask makes a byte of -1 come out as "ff" rather than "ffffffff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // Pads single digits, so 0x0a becomes "0a" and every byte keeps width 2.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
}
