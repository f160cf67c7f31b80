/*
 * Loads one page of a user's VK media, or of search results, on a background thread and reports it
 * to an OnVKListener. The listener gets start(isAdd) on the UI thread before the request and
 * finish(items, isAdd) after it, with isAdd passed through unchanged. execute has to be given the
 * page offset as its first argument. type picks the media kind, and a non-null search switches to
 * the search method.
 */
package ua.in.neural;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKLoad extends AsyncTask<Integer, Void, List<Object>> {

    private int type;
    private OnVKListener onVKListener;
    private boolean isAdd;
    private String search;
    private int userId;

    public VKLoad(int type, OnVKListener onVKListener, boolean isAdd, String search, int userId) {
        this.type = type;
        this.onVKListener = onVKListener;
        this.isAdd = isAdd;
        this.search = search;
        this.userId = userId;
    }

    @Override
    public void onPreExecute() {
        onVKListener.start(isAdd);
    }

    @Override
    protected List<Object> doInBackground(Integer... data) {
        List<Object> response = new ArrayList<>();
        String method;
        // type 1 is video, 2 is photos, 3 is documents and any other value is audio; documents
        // have no search method here, so a search string only adds the q parameter to docs.get.
        switch (type) {
            case 1:
                method = isSearch() ? "video.search" : "video.get";
                break;
            case 2:
                method = isSearch() ? "photos.search" : "photos.getAll";
                break;
            case 3:
                method = "docs.get";
                break;
            default:
                method = isSearch() ? "audio.search" : "audio.get";
                break;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("owner_id", String.valueOf(userId)));
        // Pages are fixed at 50 items and data[0] is the offset, so the second page uses offset
        // 50. For example, type 2 with no search, userId 7 and offset 0 calls photos.getAll with
        // owner_id=7, count=50 and offset=0.
        params.add(new BasicNameValuePair("count", "50"));
        params.add(new BasicNameValuePair("offset", String.valueOf(data[0])));
        if (isSearch())
            params.add(new BasicNameValuePair("q", search));
        JSONObject vk = VKConnect.api(method, params);
        if (vk != null && vk.has("response")) {
            try {
                vk = vk.getJSONObject("response");
                if (vk.has("items") && vk.getJSONArray("items").length() != 0) {
                    JSONArray items = vk.getJSONArray("items");
                    // Items are stored through SQL.updateList in a table named by
                    // SQL.namesList[type] plus the search text or the user id, such as
                    // namesList[2] + "7", and the returned list becomes the result; a missing or
                    // empty items array leaves the result empty.
                    String table = SQL.namesList[type] + (isSearch() ? search : userId);
                    response = SQL.updateList(items, table, type);
                }
            } catch (JSONException e) {
                GLog.error("VKLoad", "doInBackground", String.valueOf(e));
            }
        } else {
            try {
                // Reached when the reply has no "response" key, such as an API error object, which
                // is logged as text.
                GLog.error("VKLoad", "doInBackground", String.valueOf(vk));
            } catch (NullPointerException e) {
                GLog.error("VKLoad", "doInBackground", "vk == null");
            }
        }
        // Searches that HideArtists.isCheck matches return an empty list, after updateList has
        // already stored the items.
        if (isSearch() && HideArtists.isCheck(search))
            response = new ArrayList<>();
        // Null entries from updateList are dropped so the listener receives only real objects.
        response.removeAll(Collections.singleton(null));
        return response;
    }

    @Override
    public void onPostExecute(List<Object> items) {
        super.onPostExecute(items);
        onVKListener.finish(items, isAdd);
    }

    private boolean isSearch() {
        return search != null;
    }
}
