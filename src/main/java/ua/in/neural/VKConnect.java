/*
 * Wraps HTTP access to the VK OAuth and API hosts and returns response bodies as strings or parsed
 * JSONObjects. Every request goes through one of the two get methods. Each of these POSTs with a
 * fresh DefaultHttpClient, a 3 s connect timeout and a 5 s read timeout, and returns null on any
 * caught failure. connect and the api methods retry on null, and the JSON-returning ones hand back
 * an empty JSONObject instead of null. login obtains a token with the password grant, and the api
 * methods attach MainApplication.accessToken and version 5.35 to each call.
 */
package ua.in.neural;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VKConnect {

    /**
     * The base address of the named VK host ("api" or "oauth"), from the "vk_host" preference: a
     * format with one %s for the name, the real hosts by default.
     */
    private static String host(String name) {
        return String.format(MainApplication.getSharedPreferences().getString("vk_host", "https://%s.vk.com"), name);
    }

    /**
     * Posts the pairs as a UTF-8 form body and returns the response text, or null if encoding or
     * executing the request fails.
     */
    public static String get(String url, List<NameValuePair> params) {
        String json = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        httppost.addHeader("accept", "application/json");
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpclient.setParams(httpParameters);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            json = EntityUtils.toString(response.getEntity());
        } catch (ClientProtocolException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } catch (UnsupportedEncodingException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } catch (IOException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } catch (IllegalStateException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } finally {
            // Shutting the connection manager down in finally releases the client's connections
            // whether or not the request succeeded; each call builds its own client.
            httpclient.getConnectionManager().shutdown();
        }
        // params carry the access token, so they are not logged
        Log.e("loadVKPost", url + ", \n body: " + json);
        return json;
    }

    /**
     * Sends the same POST with no body, so every parameter travels in the URL query.
     */
    public static String get(String url) {
        // the query may hold credentials or the access token, so only the part before it is logged
        int query = url.indexOf('?');
        Log.i("connectUrl", query < 0 ? url : url.substring(0, query));
        String json = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpclient.setParams(httpParameters);
        try {
            HttpResponse response = httpclient.execute(httppost);
            json = EntityUtils.toString(response.getEntity());
        } catch (ClientProtocolException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } catch (IOException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } catch (IllegalStateException e) {
            GLog.error("VKConnect", "get", String.valueOf(e));
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return json;
    }

    /**
     * Calls get once and, while it returns null, up to ten more times with no delay, so there are
     * at most eleven attempts; the result is null if every attempt failed.
     */
    public static String connect(final String link) {
        String file = get(link);
        if (file == null) {
            int count = 0;
            while (count < 10) {
                file = get(link);
                if (file != null) {
                    break;
                }
                count++;
            }
        }
        return file;
    }

    /**
     * Exchanges a login and password for a token through the OAuth password grant, always with the
     * first entry of apps. Spaces are stripped from both inputs before URL encoding, so "user
     * name" becomes "username". Returns the parsed token response, or an empty JSONObject if the
     * token body can't be parsed or an exception escapes before it is assigned.
     */
    public static JSONObject login(String login, String pass, String... captcha) {
        login = login.trim().replaceAll(" ", "");
        pass = pass.trim().replaceAll(" ", "");
        JSONObject object = new JSONObject();
        try {
            String[] apps = {"client_id=YOUR_CLIENT_ID_1&client_secret=YOUR_CLIENT_SECRET_1",
                    "client_id=YOUR_CLIENT_ID_2&client_secret=YOUR_CLIENT_SECRET_2",
                    "client_id=YOUR_CLIENT_ID_3&client_secret=YOUR_CLIENT_SECRET_3",
                    "client_id=YOUR_CLIENT_ID_4&client_secret=YOUR_CLIENT_SECRET_4",
                    "client_id=YOUR_CLIENT_ID_5&client_secret=YOUR_CLIENT_SECRET_5"};
            String tokenUrl = null;
            try {
                tokenUrl = host("oauth") + "/token?grant_type=password&" +
                        apps[0] +
                        "&username=" +
                        URLEncoder.encode(login, "UTF-8") +
                        "&password=" +
                        URLEncoder.encode(pass, "UTF-8") + "&v=5.35";
            } catch (UnsupportedEncodingException ignore) {
            }
            try {
                // Captcha data is read as two values, sid first and key second.
                if (captcha.length > 0) {
                    tokenUrl += "&captcha_sid=" + captcha[0] + "&captcha_key=" + captcha[1];
                }
            } catch (NullPointerException e) {GLog.error("VKConnect", "login", String.valueOf(e));}
            JSONObject token;
            try {
                // The token request goes through connect, so a null body is retried up to ten more
                // times before parsing.
                token = new JSONObject(connect(tokenUrl));
            } catch (JSONException e) {
                GLog.error("VKConnect", "login", String.valueOf(e));
                return object;
            }
            // the token response is returned; the user lookup only checks that the profile can be read
            object = token;
            if (token.has("user_id")) {
                int id = token.getInt("user_id");
                // The lookup uses the numeric user_id from the token and the same API version; a
                // JSONException here is only logged, and the token already stored in object is
                // still returned.
                JSONObject user = new JSONObject(connect(host("api") + "/method/users.get?fields=sex,bdate,city,country,photo_50,photo_100&v=5." +
                        "35&user_ids=" + id));
                if (user.has("response")) {
                    user.getJSONArray("response").getJSONObject(0);
                }
            }
        } catch (JSONException e) {
            GLog.error("VKConnect", "login", String.valueOf(e));
        } catch (IllegalArgumentException ignored) {
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Same as the String overload with no extra parameters, since an empty string is turned into
     * null there.
     */
    public static JSONObject api(String method) {
        return api(method, "");
    }

    /**
     * Adds access_token, v and method to the given list in place, so a caller's list grows by
     * three pairs on each call; a null list is replaced by a new one. The request is tried once
     * and up to five more times while the body is null, six times at most, and a null body or
     * invalid JSON yields an empty JSONObject.
     */
    public static JSONObject api(String method, List<NameValuePair> params) {
        String response;
        JSONObject temp;
        try {
            if (params == null)
                params = new ArrayList<>();
            params.add(new BasicNameValuePair("access_token", MainApplication.accessToken));
            params.add(new BasicNameValuePair("v", "5.35"));
            params.add(new BasicNameValuePair("method", method));
            response = get(host("api") + "/method/" + method, params);
            if (response == null)
                for (int i = 0; i < 5; i++) {
                    response = get(host("api") + "/method/" + method, params);
                    if (response != null)
                        break;
                }
            temp = response == null ? new JSONObject() : new JSONObject(response);
        } catch (JSONException e) {
            temp = new JSONObject();
        }
        return temp;
    }

    /**
     * Appends params to the query as given, without encoding, after access_token and v. For
     * example, api("users.get", "user_ids=1") requests host("api") +
     * "/method/users.get?access_token=<token>&v=5.35&user_ids=1". It goes through connect, so up
     * to eleven attempts are made, and it returns an empty JSONObject when the body is missing or
     * not JSON.
     */
    public static JSONObject api(String method, String params) {
        JSONObject record_obj;
        try {
            if (params.equals("")) {
                params = null;
            }
            record_obj = new JSONObject(connect(host("api") + "/method/" + method + "?access_token=" +
                    MainApplication.accessToken + "&v=5.35" + (params == null ? "" : "&" + params)));
        } catch (NullPointerException e) {
            record_obj = new JSONObject();
        } catch (JSONException e) {
            GLog.error("VKConnect", "api", String.valueOf(e));
            record_obj = new JSONObject();
        }
        return record_obj;
    }

    /**
     * Uses the same retry pattern as the list-based api overload, six attempts at most, for any
     * URL, but sends the pairs unchanged with no token or version added.
     */
    public static JSONObject connect(String url, List<NameValuePair> params) {
        String response;
        JSONObject temp;
        try {
            response = get(url, params);
            if (response == null)
                for (int i = 0; i < 5; i++) {
                    response = get(url, params);
                    if (response != null)
                        break;
                }
            temp = response == null ? new JSONObject() : new JSONObject(response);
        } catch (JSONException e) {
            temp = new JSONObject();
        }
        return temp;
    }
}
