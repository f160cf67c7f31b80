/*
 * Holds one photo's identifiers and image URLs, which newInstance parses from JSON using fluent
 * setters that return this. Parsing fills a small poster URL, a main URL picked from a fixed order
 * of size keys, and a readable title giving the pixel dimensions. path and size are not set by
 * parsing and are left for callers to set.
 */
package ua.in.neural.models;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.GLog;

public class Photo {
    private int owner_id;
    private int id;
    private int size = 0;
    private String path;
    private String photo;
    private String title;
    private String poster;

    public boolean isSelected = false;

    public String getPhoto() {
        return photo;
    }
    public String getPoster() {
        return poster;
    }
    public String getTitle() {
        return title;
    }
    public int getOwnerId() {
        return owner_id;
    }
    public int getId() {
        return id;
    }
    public int getSize() {
        return size;
    }
    public String getPath() {
        return path;
    }
    public Photo setPhoto(String photo) {
        this.photo = photo;
        return this;
    }
    public Photo setTitle(String title) {
        this.title = title;
        return this;
    }
    public Photo setPoster(String poster) {
        this.poster = poster;
        return this;
    }
    public Photo setPath(String path) {
        this.path = path;
        return this;
    }
    public Photo setSize(int size) {
        this.size = size;
        return this;
    }
    public Photo setOwnerId(int owner_id) {
        this.owner_id = owner_id;
        return this;
    }
    public Photo setId(int id) {
        this.id = id;
        return this;
    }
    /**
     * For owner_id -3 and id 9, this returns "photo-3_9".
     */
    public String getItemId() {
        return "photo" + owner_id + "_" + id;
    }

    public static Photo newInstance(String datas) {
        try {
            JSONObject jphoto = new JSONObject(datas);
            Photo photo = new Photo()
                    .setId(jphoto.getInt("id"))
                    .setOwnerId(jphoto.getInt("owner_id"))
                    .setPoster(
                            jphoto.has("photo_130") ?
                                    jphoto.getString("photo_130") :
                                    jphoto.getString("photo_75")
                    );
            // Takes the first key present in the order photo_604, photo_807, photo_1280,
            // photo_2560, photo_130, photo_75; JSON holding only photo_1280 and photo_75 yields
            // the photo_1280 URL.
            String mainSize = (jphoto.has("photo_604"))?
                    jphoto.getString("photo_604"):
                    (jphoto.has("photo_807"))?
                            jphoto.getString("photo_807"):
                            (jphoto.has("photo_1280"))?
                                    jphoto.getString("photo_1280"):
                                    (jphoto.has("photo_2560"))?
                                            jphoto.getString("photo_2560"):
                                            jphoto.has("photo_130") ?
                                                    jphoto.getString("photo_130") :
                                                    jphoto.getString("photo_75");
            // The title is "Размер: WxH" (Russian for "Size:") only when both width and height
            // exist, for example "Размер: 800x600"; otherwise it says the size is unknown.
            if (jphoto.has("width") && jphoto.has("height")) {
                photo.setTitle("Размер: " + jphoto.getInt("width") + "x" + jphoto.getInt("height"));
            } else {
                photo.setTitle("Размер не известен");
            }
            photo.setPhoto(mainSize);
            return photo;
        } catch (JSONException e) {
            GLog.error("Photo", "newInstance", String.valueOf(e));
            return null;
        }
    }
}
