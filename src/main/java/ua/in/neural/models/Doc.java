/*
 * Holds one document's metadata, which newInstance parses from JSON by chaining fluent setters
 * that each return this. Parsing never sets sqlId or isCache, so they keep their defaults until a
 * caller sets them. A public isSelected flag and an item key built from owner and id sit alongside
 * the parsed fields.
 */
package ua.in.neural.models;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.GLog;

public class Doc {
    private int owner_id;
    private int id;
    private int sqlId;
    private boolean isCache;
    private boolean isPhoto;
    private String title;
    private String ext;
    private String photo;
    private long size;
    private String url;

    public boolean isSelected = false;

    public Doc() {}

    public int getId() {
        return id;
    }
    public boolean isCache() {
        return isCache;
    }
    public boolean isPhoto() {
        return isPhoto;
    }
    public int getOwnerId() {
        return owner_id;
    }
    public int getSqlId() {
        return sqlId;
    }
    public long getSize() {
        return size;
    }
    public String getTitle() {
        return title;
    }
    public String getExt() {
        return ext;
    }
    public String getPhoto() {
        return photo;
    }
    public String getUrl() {
        return url;
    }
    /**
     * For owner_id 7 and id 100, this returns "doc7_100".
     */
    public String getItemId() {
        return "doc" + owner_id + "_" + id;
    }
    public Doc setId(int id) {
        this.id = id;
        return this;
    }
    public Doc setOwnerId(int owner_id) {
        this.owner_id = owner_id;
        return this;
    }
    public Doc setSize(long size) {
        this.size = size;
        return this;
    }
    public Doc setTitle(String title) {
        this.title = title;
        return this;
    }
    public Doc setExt(String ext) {
        this.ext = ext;
        return this;
    }
    public Doc setPhoto(String url) {
        this.photo = url;
        return this;
    }
    public Doc setSqlId(int sqlId) {
        this.sqlId = sqlId;
        return this;
    }
    public Doc isCache(boolean isCache) {
        this.isCache = isCache;
        return this;
    }
    public Doc isPhoto(boolean isPhoto) {
        this.isPhoto = isPhoto;
        return this;
    }
    public Doc setUrl(String url) {
        this.url = url;
        return this;
    }

    public static Doc newInstance(String input) {
        try {
            JSONObject jdoc = new JSONObject(input);
            Doc doc = new Doc()
                    .setTitle(jdoc.getString("title"))
                    .setSize(jdoc.getInt("size"))
                    .setId(jdoc.getInt("id"))
                    .setUrl(jdoc.getString("url"))
                    .setOwnerId(jdoc.getInt("owner_id"))
                    .setExt(jdoc.getString("ext"))
                    .isPhoto(jdoc.has("photo_100"));
            // The preview URL prefers photo_130 and falls back to photo_100; without photo_100,
            // photo stays null even if photo_130 is present.
            if (jdoc.has("photo_100")) {
                doc.setPhoto(
                        jdoc.has("photo_130")?
                               jdoc.getString("photo_130") :
                               jdoc.getString("photo_100")
                );
            }
            return doc;
        } catch (JSONException e) {
            GLog.error("Doc", "newInstance", String.valueOf(e));
            return null;
        }
    }
}
