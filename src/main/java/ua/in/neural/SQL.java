/*
 * An SQLite helper for main.db, plus static helpers that work on the shared database
 * MainApplication.sql. The cache table maps an object id to a stored file path and size, and every
 * row written or read there is also passed to MainApplication.addSize. The list table keeps each
 * cached list as one row of JSON text per item, under a list name built from namesList. updateList
 * rewrites a list from a JSON array and returns the decoded items; getList reads a list back,
 * either synchronously or on a worker thread with a UI-thread callback. Both merge file size and
 * path from MainApplication.getSize into audio, video and photo items, and report errors through
 * GLog.sendError instead of throwing, so callers get a list that may be empty or partial.
 */
package ua.in.neural;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.models.Audio;
import ua.in.neural.models.Doc;
import ua.in.neural.models.File;
import ua.in.neural.models.Photo;
import ua.in.neural.models.User;
import ua.in.neural.models.Video;

class SQL extends SQLiteOpenHelper {
    /**
     * The index is the list type, and the names are prefixes that callers extend with a user id.
     * getList and updateList decode only types 0 to 5, as Audio, Video, Photo, Doc, group and
     * user.
     */
    public static String[] namesList = new String[]{"all_audio", "all_video", "all_photo", "all_doc", "groups", "friends_all", "friends_online", "friends_requests", "friends_suggestions", "friends_follow"};

    public SQL(Context context) {
        // Opens main.db at version 1; the null factory selects the default cursor factory.
        super(context, "main.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // object_id is UNIQUE, so setFile's replace overwrites the row for an existing id instead
        // of adding a second one.
        db.execSQL("create table cache ("
                + "object_id TEXT UNIQUE, "
                + "path TEXT, "
                + "size INTEGER" + ");");
        // Each list item is one row, and the autoincrement _id records insertion order, which
        // getList sorts by.
        db.execSQL("CREATE TABLE list (" +
                "_id integer primary key autoincrement," +
                " list_name TEXT, " +
                "data BLOB);");
        db.execSQL("CREATE TABLE audios (" +
                "_id integer primary key autoincrement, " +
                "vk_id INTEGER, owner_id INTEGER, artist TEXT, title TEXT, genre_id INTEGER, " +
                "album_id INTEGER, lyrics_id INTEGER, isPost INTEGER, size INTEGER, url TEXT, " +
                "isCache INTEGER, duration INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Builds a helper on MainApplication.context. The static methods in this class don't use the
     * returned helper; they go through MainApplication.sql.
     */
    public static SQL newInstance() {
        return new SQL(MainApplication.context);
    }

    /**
     * Records a stored file for an item both in the cache table and, with the same values, through
     * MainApplication.addSize.
     */
    public static void setFile(String itemId, String path, int size) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("size", size);
        cv.put("object_id", itemId);

        // replace inserts the row, or on a conflict with the UNIQUE object_id it deletes the old
        // row and inserts this one.
        MainApplication.sql.replace("cache", null, cv);
        MainApplication.addSize(itemId, size, path);
    }

    /**
     * Feeds every row of the cache table to MainApplication.addSize, the same call setFile makes
     * for a single file. An empty table makes no calls.
     */
    public static void setFiles() {
        Cursor c = MainApplication.sql.query("cache", null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            // Column indexes are looked up once, before the loop.
            int object_id = c.getColumnIndex("object_id");
            int path = c.getColumnIndex("path");
            int size = c.getColumnIndex("size");
            do {
                MainApplication.addSize(c.getString(object_id), c.getInt(size), c.getString(path));
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
    }

    /**
     * Reads the rows of list name in _id order and decodes each row's JSON by type. For audio,
     * video and photo, MainApplication.getSize(itemId) supplies a file's size and path when it
     * returns one. A type outside 0 to 5 reads the rows but adds nothing, giving an empty list.
     */
    public static List<Object> getList(String name, int type) {
        String method = "getList(" + name + ", " + type + ")";
        List<Object> list = new ArrayList<>();
        try {
            Cursor c = MainApplication.sql.query("list", new String[]{"data"}, "list_name = ?", new String[]{name}, null, null, "_id");
            // When moveToFirst returns false there are no rows, and an empty list is returned.
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("data");
                switch (type) {
                    case 0:
                        do {
                            Audio audio = Audio.newInstance(c.getString(index));
                            File file = MainApplication.getSize(audio.getItemId());
                            if (file != null) {
                                audio.setSize(file.size).setUri(file.path);
                            }
                            list.add(audio);
                        } while (c.moveToNext());
                        break;
                    case 1:
                        do {
                            Video video = Video.newInstance(c.getString(index));
                            File file = MainApplication.getSize(video.getItemId());
                            if (file != null) {
                                video.setSize(file.size).setUri(file.path);
                            }
                            list.add(video);
                        } while (c.moveToNext());
                        break;
                    case 2:
                        do {
                            Photo photo = Photo.newInstance(c.getString(index));
                            File file = MainApplication.getSize(photo.getItemId());
                            if (file != null) {
                                photo.setPath(file.path).setSize(file.size);
                            }
                            list.add(photo);
                        } while (c.moveToNext());
                        break;
                    case 3:
                        do {
                            list.add(Doc.newInstance(c.getString(index)));
                        } while (c.moveToNext());
                        break;
                    case 4:
                        do {
                            list.add(User.parseGroup(c.getString(index)));
                        } while (c.moveToNext());
                        break;
                    case 5:
                        do {
                            list.add(User.parseUser(c.getString(index)));
                        } while (c.moveToNext());
                        break;
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (SQLiteException e) {
            // Failures are reported, not thrown, and items decoded before the failure stay in the
            // returned list.
            GLog.sendError("SQLiteException", "SQL", method, String.valueOf(e));
        } catch (NullPointerException e) {
            GLog.sendError("NullPointerException", "SQL", method, String.valueOf(e));
        } catch (Exception e) {
            GLog.sendError("Exception", "SQL", method, String.valueOf(e));
        }
        // Drops every entry that a decoder returned as null.
        list.removeAll(Collections.singleton(null));
        return list;
    }

    /**
     * Does the same read as the synchronous getList, on a new thread for each call. The list is
     * handed to onDataBaseResult on the UI thread through Help.runOnUIThread.
     */
    public static void getList(final String name, final int type, final OnDataBaseResult onDataBaseResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String method = "getList(" + name + ", " + type + ")";
                final List<Object> list = new ArrayList<>();
                try {
                    Cursor c = MainApplication.sql.query("list", new String[]{"data"}, "list_name = ?", new String[]{name}, null, null, "_id");
                    if (c != null && c.moveToFirst()) {
                        int index = c.getColumnIndex("data");
                        switch (type) {
                            case 0:
                                do {
                                    Audio audio = Audio.newInstance(c.getString(index));
                                    File file = MainApplication.getSize(audio.getItemId());
                                    if (file != null) {
                                        audio.setSize(file.size).setUri(file.path);
                                    }
                                    list.add(audio);
                                } while (c.moveToNext());
                                break;
                            case 1:
                                do {
                                    Video video = Video.newInstance(c.getString(index));
                                    File file = MainApplication.getSize(video.getItemId());
                                    if (file != null) {
                                        video.setSize(file.size).setUri(file.path);
                                    }
                                    list.add(video);
                                } while (c.moveToNext());
                                break;
                            case 2:
                                do {
                                    Photo photo = Photo.newInstance(c.getString(index));
                                    File file = MainApplication.getSize(photo.getItemId());
                                    if (file != null) {
                                        photo.setPath(file.path).setSize(file.size);
                                    }
                                    list.add(photo);
                                } while (c.moveToNext());
                                break;
                            case 3:
                                do {
                                    list.add(Doc.newInstance(c.getString(index)));
                                } while (c.moveToNext());
                                break;
                            case 4:
                                do {
                                    list.add(User.parseGroup(c.getString(index)));
                                } while (c.moveToNext());
                                break;
                            case 5:
                                do {
                                    list.add(User.parseUser(c.getString(index)));
                                } while (c.moveToNext());
                                break;
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (SQLiteException e) {
                    GLog.sendError("SQLiteException", "SQL", method, String.valueOf(e));
                } catch (NullPointerException e) {
                    GLog.sendError("NullPointerException", "SQL", method, String.valueOf(e));
                } catch (Exception e) {
                    GLog.sendError("Exception", "SQL", method, String.valueOf(e));
                }
                list.removeAll(Collections.singleton(null));
                // This runs after the catch blocks, so the callback gets a list once per call even
                // when reading failed.
                Help.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onDataBaseResult.onListResult(list);
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces the stored list name with the items of jsonArray and returns them decoded, as
     * getList would. Items whose artist (type 0), title (types 1 and 3) or name (type 4) is
     * flagged by HideArtists.isCheck are neither stored nor returned. Types 2 and 5 are not
     * filtered.
     */
    public static List<Object> updateList(JSONArray jsonArray, String name, int type) {
        String method = "updateList(" + jsonArray + ", " + name + ", " + type + ")";
        List<Object> list = new ArrayList<>();
        try {
            // Old rows are deleted before and outside the transaction. A null or empty array
            // therefore leaves the list empty and returns an empty list, and a later rollback does
            // not restore the old rows.
            MainApplication.sql.delete("list", "list_name = ?", new String[]{name});
            if (jsonArray == null || jsonArray.length() == 0) {
                return list;
            }
            // All inserts of this call run in one transaction, so they are committed or rolled
            // back together.
            MainApplication.sql.beginTransaction();
            boolean write = true;
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject vkResponse = jsonArray.getJSONObject(i);
                    if (type == 0) {
                        // getString throws JSONException when the key is missing. For example, an
                        // audio object without "artist" ends the loop, and the inserts are rolled
                        // back.
                        String title = vkResponse.getString("artist");
                        if (HideArtists.isCheck(title)) {
                            continue;
                        }
                    } else if (type == 1 || type == 3) {
                        String title = vkResponse.getString("title");
                        if (HideArtists.isCheck(title)) {
                            continue;
                        }
                    } else if (type == 4) {
                        String title = vkResponse.getString("name");
                        if (HideArtists.isCheck(title)) {
                            continue;
                        }
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("list_name", name);
                    cv.put("data", vkResponse.toString());

                    // a row is returned when its insert or else its replace wrote it
                    write = MainApplication.sql.insert("list", null, cv) != -1;
                    // insert returns -1 on failure, and replace is then tried with the same
                    // values.
                    if (!write) {
                        write = MainApplication.sql.replace("list", null, cv) != -1;
                    }
                    if (write) {
                        // Types 6 to 9 are stored, but no item is added to the returned list.
                        switch (type) {
                            case 0:
                                Audio audio = Audio.newInstance(vkResponse.toString());
                                File file = MainApplication.getSize(audio.getItemId());
                                if (file != null) {
                                    audio.setSize(file.size).setUri(file.path);
                                }
                                list.add(audio);
                                break;
                            case 1:
                                Video video = Video.newInstance(vkResponse.toString());
                                File file1 = MainApplication.getSize(video.getItemId());
                                if (file1 != null) {
                                    video.setSize(file1.size).setUri(file1.path);
                                }
                                list.add(video);
                                break;
                            case 2:
                                Photo photo = Photo.newInstance(vkResponse.toString());
                                File file2 = MainApplication.getSize(photo.getItemId());
                                if (file2 != null) {
                                    photo.setSize(file2.size).setPath(file2.path);
                                }
                                list.add(photo);
                                break;
                            case 3:
                                list.add(Doc.newInstance(vkResponse.toString()));
                                break;
                            case 4:
                                list.add(User.parseGroup(vkResponse.toString()));
                                break;
                            case 5:
                                list.add(User.parseUser(vkResponse.toString()));
                                break;
                        }
                    }
                }
                // Reached only when the whole loop ran without an exception. endTransaction in the
                // finally block then commits; otherwise it rolls back every insert of this call.
                MainApplication.sql.setTransactionSuccessful();
            } catch (JSONException e) {
                // After a JSONException, the returned list still holds the items decoded before
                // the bad entry, though none of them remains stored.
                GLog.sendError("JSONException", "SQL", method, String.valueOf(e));
            } finally {
                MainApplication.sql.endTransaction();
            }
        } catch (IllegalStateException e) {
            // Exceptions other than JSONException, including ones thrown by a decoder inside the
            // loop, reach these handlers after the finally block has ended the transaction without
            // committing.
            GLog.sendError("IllegalStateException", "SQL", method, String.valueOf(e));
        } catch (NullPointerException e) {
            GLog.sendError("NullPointerException", "SQL", method, String.valueOf(e));
        } catch (Exception e) {
            GLog.sendError("Exception", "SQL", method, String.valueOf(e));
        }
        list.removeAll(Collections.singleton(null));
        return list;
    }

    /**
     * Callback for the asynchronous getList, called on the UI thread with the decoded list.
     */
    public interface OnDataBaseResult {
        void onListResult(List<Object> list);
    }
}
