/*
 * Background task that fetches one friends category from the VK API, stores it through
 * SQL.updateList and hands the stored list to an OnVKListener. onPreExecute and onPostExecute run
 * on the main thread and pass the constructor's isAdd flag to the listener's start and finish.
 */
package ua.in.neural;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class FriendsLoad extends AsyncTask<Void, Void, List<Object>> {

    private int type;
    private OnVKListener onVKListener;
    private boolean isAdd;
    private String search;

    public FriendsLoad(int type, OnVKListener onVKListener, boolean isAdd, String search) {
        this.type = type;
        this.onVKListener = onVKListener;
        this.isAdd = isAdd;
        this.search = search;
    }

    @Override public void onPreExecute() {
        onVKListener.start(isAdd);
    }

    @Override protected List<Object> doInBackground(Void... voids) {
        List<Object> list = new ArrayList<>();
        JSONArray items = new JSONArray();
        List<NameValuePair> params = new ArrayList<>();
        try {
            String listName = "friends_all";
            // The type selects both the API call and the cache name; for example type 4 gives
            // listName friends_follow and a script with "out":1, while type 2 gives
            // friends_requests with "out":0.
            switch (type) {
                case 0: {
                    listName = "friends_all";
                    params.add(new BasicNameValuePair("fields", "sex,photo_100,photo_50,online"));
                    params.add(new BasicNameValuePair("order", "hints"));
                    items = VKConnect.api("friends.get", params).getJSONObject("response").getJSONArray("items");
                    break;
                }
                case 1: {
                    listName = "friends_online";
                    // Sending this script to the execute method nests the online-friends call
                    // inside users.get, so one request returns user objects with the listed fields
                    // instead of bare ids.
                    params.add(new BasicNameValuePair("code", "return API.users.get({\"user_ids\": API.friends.getOnline({\"order\":\"hints\"}), \"fields\":\"sex,photo_100,photo_50,online\"});"));
                    items = VKConnect.api("execute", params).getJSONArray("response");
                    break;
                }
                case 2:case 4: {
                    listName = type == 4 ? "friends_follow" : "friends_requests";
                    params.add(new BasicNameValuePair("code", "return API.users.get({\"user_ids\": API.friends.getRequests({\"out\":" + (type == 4 ? 1: 0) + "}).items, \"fields\":\"sex,photo_100,photo_50,online\"});"));
                    items = VKConnect.api("execute", params).getJSONArray("response");
                    break;
                }
                case 3: {
                    listName = "friends_suggestions";
                    params.add(new BasicNameValuePair("fields", "sex,photo_100,photo_50,online"));
                    items = VKConnect.api("friends.getSuggestions", params).getJSONObject("response").getJSONArray("items");
                    break;
                }
            }
            // A type outside 0 to 4 makes no request and saves the empty items array under
            // friends_all; a JSONException, such as a response lacking the expected keys, skips
            // this call and returns the empty ArrayList, which the listener shows as no data.
            list = SQL.updateList(items, listName, 5);
        } catch (JSONException ignored) {}

        return list;
    }

    @Override public void onPostExecute(List<Object> result) {
        super.onPostExecute(result);
        onVKListener.finish(result, isAdd);
    }

    private boolean isSearch() {
        return search != null;
    }
}
