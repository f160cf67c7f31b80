/*
 * Holds one audio track's metadata, which newInstance builds from a JSON string and toString
 * writes back out as JSON. newInstance reads the required keys, returns null for tracks whose
 * artist HideArtists.isCheck flags, and then chains the fluent setters, each of which returns
 * this. The public isSelected flag is never touched by parsing.
 */
package ua.in.neural.models;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.GLog;
import ua.in.neural.HideArtists;

public class Audio {
	private String title;
	private String artist;
	private String uri;

	private int id;
	private int owner_id;
	private int duration;
	private int sqlId;
	private boolean isCache;
	/**
	 * Starts at 2, and setSize only replaces it with values of 10 or more.
	 */
	private int size = 2;

	public boolean isSelected = false;

	public String getTitle() {
		return title;
	}
	public int getSqlId() {
		return sqlId;
	}
	public String getArtist() {
		return artist;
	}
	public String getUri() {
		return uri;
	}
	public int getId() {
		return id;
	}
	public int getOwnerId() {
		return owner_id;
	}
	public int getDuration() {
		return duration;
	}
	public boolean isCache() {
		return isCache;
	}
	public int getSize() {
		return size;
	}

	public Audio setId(int id) {
		this.id = id;
		return this;
	}
	public Audio setOwnerId(int owner_id) {
		this.owner_id = owner_id;
		return this;
	}
	public Audio setDuration(int duration) {
		this.duration = duration;
		return this;
	}
    /**
     * Builds a key from owner and id: owner_id -5 and id 42 give "audio-5_42".
     */
    public String getItemId() {
        return "audio" + owner_id + "_" + id;
    }
    public Audio setTitle(String title) {
		this.title = title;
		return this;
	}

	public Audio setArtist(String artist) {
		this.artist = artist;
		return this;
	}

	public Audio setUri(String uri) {
		this.uri = uri;
		return this;
	}

    public Audio isCache(boolean isCache) {
		this.isCache = isCache;	
		return this;
	}
    
    public Audio setSqlId(int sqlId) {
    	this.sqlId = sqlId;
    	return this;
    }

    public Audio setSize(int size) {
    	// Values below 10 are ignored and size keeps its previous value, so setSize(4) on a fresh
    	// object leaves the default 2.
    	if (10 <= size) this.size = size;
    	return this;
    }

    public static Audio newInstance(String input) {
        try {
            GLog.info("Audio", "newInstance", input);
            JSONObject jaudio = new JSONObject(input);
            boolean isCache = false;
            if (jaudio.has("isCache")) {
                // isCache is optional and counts as true only when its integer value is exactly 1;
                // if the key is absent, it is false.
                isCache = jaudio.getInt("isCache") == 1;
            }
            String artist = jaudio.getString("artist");
            // Returns null before title or any later key is read, so callers must handle null even
            // when the JSON is well formed.
            if (HideArtists.isCheck(artist))
                return null;
            Audio audio = new Audio()
                    .setArtist(artist)
                    .setTitle(jaudio.getString("title"))
                    .setUri(jaudio.getString("url"))
                    .setId(jaudio.getInt("id"))
                    .setOwnerId(jaudio.getInt("owner_id"))
                    .setDuration(jaudio.getInt("duration"))
                    .isCache(isCache);
            // size is optional, and only values above 5 are passed on; setSize still applies its
            // own floor of 10.
            if (jaudio.has("size")) {
                if (jaudio.getInt("size") > 5) {
                    audio.setSize(jaudio.getInt("size"));
                }
            }
            return audio;
        } catch (JSONException e) {
            GLog.error("Audio", "newInstance", String.valueOf(e));
            return null;
        }
    }

    @Override
	public String toString() {
    	// Writes the track under the same keys newInstance reads, with uri stored as url, but
    	// leaves out isCache, size and sqlId, so parsing this output back gives those their
    	// defaults.
    	JSONObject json = new JSONObject();
    	try {
    		json.put("title", title);
    		json.put("artist", artist);
    		json.put("url", uri);
    		json.put("id", id);
    		json.put("owner_id", owner_id);
    		json.put("duration", duration);
		} catch (JSONException e) {}
		return json.toString();
	}

}
