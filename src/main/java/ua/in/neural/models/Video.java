/*
 * Holds one video's metadata, which newInstance builds from JSON through fluent setters that each
 * return this. Besides the basic fields, it picks the largest preview image available. When a
 * files object lists mp4 streams, it also collects their URLs into sizes in ascending quality
 * order. The static nameSize list holds quality labels; getNameSize fills it lazily, and it is
 * shared by every instance. Parsing does not set uri, sqlId or size, so they keep their defaults
 * until a caller sets them.
 */
package ua.in.neural.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.GLog;

public class Video {
    private int owner_id;
    private int id;
    private int duration;
    private int sqlId;
    private int size = 0;
    private String title;
    private String uri = null;
    private String bigPhoto;
    private String photo;
    private String desc;
    private boolean cache;
    /**
     * Starts as an empty list and is replaced only when files contains mp4_240.
     */
    private List<String> sizes = new ArrayList<String>();
    private String player;

    /**
     * Shared by all Video objects; it stays empty until getNameSize first runs.
     */
    public static List<String> nameSize = new ArrayList<String>();

    public boolean isSelected = false;

    public static Video newInstance(String input) {
        try {
            JSONObject jvideo = new JSONObject(input);
            Video vi;
            // Logs the whole input JSON at info level on every call.
            Log.i("videoJSON", jvideo.toString());
            // isCache counts as true only for the integer 1; if the key is absent, it is false.
            boolean isCache = (jvideo.has("isCache"))? jvideo.getInt("isCache") == 1 : false;
            // duration, id, owner_id, title, description, photo_320 and player are all required;
            // any missing key throws, and the method returns null after logging.
            vi = new Video()
                    .setDuration(jvideo.getInt("duration"))
                    .setId(jvideo.getInt("id"))
                    .setOwnerId(jvideo.getInt("owner_id"))
                    .setTitle(jvideo.getString("title"))
                    .setDesc(jvideo.getString("description"))
                    .setPhoto(jvideo.getString("photo_320"))
                    .setPlayer(jvideo.getString("player"))
                    .isCache(isCache);
            // The placeholder URL is kept when none of the photo keys below exist.
            String bigPhoto = "http://vk.com/images/camera_a.gif";
            // Prefers the largest preview: photo_800, then photo_640, photo_320 and photo_130.
            if (jvideo.has("photo_800")) {
                bigPhoto = jvideo.getString("photo_800");
            } else if (jvideo.has("photo_640")) {
                bigPhoto = jvideo.getString("photo_640");
            } else if (jvideo.has("photo_320")) {
                bigPhoto = jvideo.getString("photo_320");
            } else if (jvideo.has("photo_130")) {
                bigPhoto = jvideo.getString("photo_130");
            }
            vi.setBigPhoto(bigPhoto);
            if (jvideo.has("files")) {
                // From here on, jvideo refers to the nested files object, not the whole video.
                jvideo = jvideo.getJSONObject("files");
                // Stream URLs are collected only if mp4_240 exists, and each higher quality is
                // appended only when present; keys mp4_240 and mp4_720 give a two-element list.
                if (jvideo.has("mp4_240")) {
                    List<String> sizes = new ArrayList<String>();
                    sizes.add(jvideo.getString("mp4_240"));
                    if (jvideo.has("mp4_360")) {
                        sizes.add(jvideo.getString("mp4_360"));
                    }
                    if (jvideo.has("mp4_480")) {
                        sizes.add(jvideo.getString("mp4_480"));
                    }
                    if (jvideo.has("mp4_720")) {
                        sizes.add(jvideo.getString("mp4_720"));
                    }
                    if (jvideo.has("mp4_1080")) {
                        sizes.add(jvideo.getString("mp4_1080"));
                    }
                    vi.setSizes(sizes);
                }
            }
            return vi;
        } catch (JSONException e) {
            GLog.error("Video", "newInstance", String.valueOf(e));
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getBigPhoto() {
        return bigPhoto;
    }

    public int getOwnerId() {
        return owner_id;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isCache() {
        return cache;
    }

    public String getTitle() {
        return title;
    }

    public int getSqlId() {
        return sqlId;
    }

    public String getDesc() {
        return desc;
    }

    public String getPhoto() {
        return photo;
    }

    public List<String> getSizes() {
        return sizes;
    }

    public String getPlayer() {
        return player;
    }

    public String getUri() {
        return uri;
    }

    public int getSize() {
        return size;
    }

    public Video setId(int id) {
        this.id = id;
        return this;
    }

    public Video setSizes(List<String> sizes) {
        this.sizes = sizes;
        return this;
    }

    public Video setOwnerId(int owner_id) {
        this.owner_id = owner_id;
        return this;
    }

    public Video setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Video setTitle(String title) {
        this.title = title;
        return this;
    }

    public Video setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public Video setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public Video isCache(boolean cache) {
        this.cache = cache;
        return this;
    }

    public Video setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public Video setSqlId(int sqlId) {
        this.sqlId = sqlId;
        return this;
    }

    public Video setBigPhoto(String bigPhoto) {
        this.bigPhoto = bigPhoto;
        return this;
    }

    public Video setPlayer(String player) {
        this.player = player;
        return this;
    }

    public Video setSize(int size) {
        this.size = size;
        return this;
    }
    /**
     * For owner_id 1 and id 456, this returns "video1_456".
     */
    public String getItemId() {
        return "video" + owner_id + "_" + id;
    }

    /**
     * Adds the five labels only while the list is empty, so repeated calls return the same list
     * without adding duplicates.
     */
    public static List<String> getNameSize() {
        if (nameSize.size() == 0) {
            nameSize.add("240");
            nameSize.add("360");
            nameSize.add("480");
            nameSize.add("720");
            nameSize.add("1080");
        }
        return nameSize;
    }
}
