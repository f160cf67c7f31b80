/*
 * Turns one JSON object into a User, treating objects with first_name as people and all others as
 * groups. parseUser and parseGroup each route to the other when needed. parseGroup hands back only
 * when first_name, last_name and sex are all present, and parseUser hands off only when first_name
 * is missing, so the routing stops after one hop. Group entries are stored with negated ids.
 */
package ua.in.neural.models;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.GLog;

public class User {
	public int id;
	public String name;
	public String photo_50;
	public String photo_100;
	public int sex;
	public boolean online;

    public static User parseUser(String input) {
        User user = new User();
        JSONObject jobj;
        try {
            jobj = new JSONObject(input);
            if (!jobj.has("first_name")) {
                return parseGroup(input);
            }
            user.id = jobj.getInt("id");
            user.name = jobj.getString("first_name") + " " + jobj.getString("last_name");
            // online is true only for the integer 1; a missing sex becomes 0.
            user.online = (jobj.has("online")? jobj.getInt("online") == 1 : false);
            user.sex = (jobj.has("sex"))? jobj.getInt("sex") : 0;
            // Missing photo keys fall back to fixed placeholder image URLs.
            user.photo_50 = (jobj.has("photo_50"))?
                    jobj.getString("photo_50") : "http://vk.com/images/camera_c.gif";
            user.photo_100 = (jobj.has("photo_100"))?
                    jobj.getString("photo_100") : "http://vk.com/images/camera_b.gif";
        } catch (JSONException e) {
            GLog.sendError("JSONException", "User", "parseUser(" + input + ")", String.valueOf(e));
        }
        return user;
    }

    public static User parseGroup(String input) {
        User user = new User();
        JSONObject jobj;
        try {
            jobj = new JSONObject(input);
            if (jobj.has("first_name")
                    && jobj.has("last_name")
                    && jobj.has("sex")) {
                return parseUser(input);
            }
            user = new User();
            // Group ids are negated, so group 25 is stored as -25.
            user.id = -jobj.getInt("id");
            user.name = jobj.getString("name");
            user.photo_50 = (jobj.has("photo_50"))?
                    jobj.getString("photo_50") : "http://vk.com/images/camera_c.gif";
            user.photo_100 = (jobj.has("photo_100"))?
                    jobj.getString("photo_100") : "http://vk.com/images/camera_b.gif";
            user.sex = jobj.getInt("members_count");
        } catch (JSONException e) {
            GLog.sendError("JSONException", "User", "parseGroup(" + input + ")", String.valueOf(e));
        }
        return user;
    }
}
