/*
 * Sends one HTTP request per setNet call through OkHttp and reports the outcome through the
 * CallBack registered with setOnCallBack. The request carries fixed app headers, a time-based hash
 * and caller headers. The body is decoded by GZipper and wrapped as {"response": ..., "cookie":
 * [...]}. Cookies travel to and from callers as JSON arrays through CookieToJson and
 * ConvertToCookies. Every setNet call builds a new client with its own cookie store, but
 * receivedCookies is shared by all calls on the same instance.
 */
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

public class net {

    /**
     * Base URL that ConvertToCookies hands to Cookie.parse; cookies without a Domain attribute
     * take their domain from it.
     */
    public static String cooDomain = "";
    public static String v = "4";//no confundir con versionApp
    public static String web_userAgent;

    CallBack _callBack;
    public void setOnCallBack(CallBack cb){
        _callBack = cb;
    }


    /**
     * onResponse passes the status code, echoes accion so one listener can tell requests apart,
     * and supplies the wrapped JSON along with the raw decoded body text.
     */
    interface CallBack{
        public void onFailure(String msg, String accion);
        public void onResponse(int code, String accion, JSONObject msg,String msgAsli);
    }

    /**
     * metodo must equal "post" exactly (case-sensitive) to send parametros as a form body; any
     * other value sends a GET. headers is a JSON array of {"key","value"} objects. A non-empty
     * cookie string replaces the cookie store for every request this client makes.
     */
    public void setNet(String endPointUrl, String metodo, final String accion,String cookie, String parametros, String headers){
        HashMap<String,String> headerMap = new HashMap<String,String>();
        headerMap.put("_v_",v);
        headerMap.put("pkg","com.m3.hashtagplus1");
        headerMap.put("version_app","1");
        // The string concatenation turns a null value into the text "null", since Headers.of
        // rejects null values.
        headerMap.put("userAgent_",""+web_userAgent);
        headerMap.put("time",""+System.currentTimeMillis());
        // Computed from its own currentTimeMillis call, so it can differ slightly from the time
        // header. For example, millis 1000 and accion "login" give sha256("1000login").
        headerMap.put("ttpod",sha256(System.currentTimeMillis()+accion));
        headerMap.put("fcm",""+MainActivity.fcm);
        try {
            JSONArray hArray = new JSONArray(headers);
            for(int h=0;h<hArray.length();h++){
                // Caller headers are added last, so a key that matches a default header replaces
                // it. If parsing fails midway, the entries already added are kept.
                headerMap.put(hArray.getJSONObject(h).getString("key"),hArray.getJSONObject(h).getString("value"));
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
                            // receivedCookies is an instance field, so the list reported later
                            // comes from the last response that set cookies. That may be an
                            // earlier call's response on the same instance.
                            receivedCookies = new ArrayList<>();
                            receivedCookies.addAll(cookies);
                            cookieStore.put(url, cookies);
                        }
                    }
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        if(cookie!=null && !cookie.equals("")){
                            return ConvertToCookies(cookie);
                        }else{
                            List<Cookie> cookies =  cookieStore.get(url);
                            return cookies != null ? cookies : new ArrayList<Cookie>();
                        }
                    }
                }).build();

        Headers requestHeaders = Headers.of(headerMap);
        Request request;
        if(metodo.equals("post")){
            request = new Request.Builder()
                    .url(endPointUrl)
                    .headers(requestHeaders)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), parametros))
                    .build();
        } else {
            request = new Request.Builder()
                    .url(endPointUrl)
                    .headers(requestHeaders)
                    .build();
        }
        // enqueue runs the request asynchronously, and both callbacks run on an OkHttp worker
        // thread, not the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(_callBack!=null){
                    _callBack.onFailure(e.toString(),accion);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing or unreadable body gives null, and the concatenation below turns it
                // into the text "null", which then fails to parse as an object.
                String ws = GZipper.decodeBody(response);
                JSONObject r_jObj = null;
                try {
                    // A body that isn't a JSON object, such as an array or plain text, leaves
                    // r_jObj null, and the raw text is used instead.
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
                        // org.json's put with a null value removes the key, so a null ws leaves
                        // "response" out of the output.
                        _jsonOutput.put("response",ws);
                    }
                    _jsonOutput.put("cookie",CookieToJson(receivedCookies));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_callBack!=null){
                    _callBack.onResponse(response.code(),accion,_jsonOutput,ws);
                }
            }
        });

    }
    /**
     * Starts empty, so the "cookie" entry is an empty array until some response sets cookies.
     */
    List<Cookie> receivedCookies = new ArrayList<>();

    /**
     * Expects the shape CookieToJson writes: [{"cookie": "<Set-Cookie text>"}]. cooDomain must
     * already hold a valid http or https URL, or HttpUrl.get throws. Entries Cookie.parse rejects
     * are left out.
     */
    public static List<Cookie> ConvertToCookies(String cookie){
        JSONArray hArray = null;
        try {
            // A string that isn't a JSON array leaves hArray null, and hArray.length() in the loop
            // then throws NullPointerException.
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
     * Stores each cookie in its Set-Cookie text form so ConvertToCookies can parse it back.
     */
    public static JSONArray CookieToJson(List<Cookie> cookies){
        JSONArray jArray = new JSONArray();
        for(Cookie c : cookies){
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("cookie",c.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(jObj);
        }
        return jArray;
    }




    /**
     * Returns the digest as lowercase hex, two characters per byte, so SHA-256 gives 64
     * characters. A missing algorithm or charset is rethrown unchecked.
     */
    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance(GZipper.s);
            byte[] hash = digest.digest(base.getBytes(GZipper.u));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff makes a signed byte non-negative, for example -1 becomes 255,
                // which is "ff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // Pads single digits: byte 0x0a gives "a", which becomes "0a", keeping every byte
                // two characters wide.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
}
