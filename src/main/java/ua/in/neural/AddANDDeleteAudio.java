/*
 * Adds an audio to, or deletes it from, the user's VK list on a background thread, then mirrors
 * the change in the local "audios" table. The constructor fixes the mode and takes the callback
 * from the context. onPreExecute shows a blocking spinner, and doInBackground calls the VK API and
 * writes SQLite. onPostExecute dismisses the spinner, shows a Russian toast and fires onADResult
 * only when the result is true.
 */
package ua.in.neural;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.models.Audio;

public class AddANDDeleteAudio extends AsyncTask<Object, Void, Boolean> {

    public interface OnADResult{
        public void onADResult();
    }

    private ProgressDialog progressDialog;
    private Context context;
    private OnADResult onADResult;
    private boolean delete;

    /**
     * The context must implement OnADResult, otherwise the cast below throws ClassCastException
     * when the task is created.
     */
    public AddANDDeleteAudio(Context context, boolean delete) {
        this.context = context;
        this.onADResult = (OnADResult) context;
        this.delete = delete;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot leave the dialog while the API call and database
        // write run.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(delete ? "Удаляю.." : "Добавляю..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // params[0] selects the kind of item, and only 0 is handled, in which case params[1] must
        // be an Audio. Any other value skips the switch and returns false.
        Integer type = (Integer) params[0];
        List<NameValuePair> post = new ArrayList<>();
        switch(type){
            case 0:
                Audio audio = (Audio) params[1];
                post.add(new BasicNameValuePair("audio_id", String.valueOf(audio.getId())));
                post.add(new BasicNameValuePair("owner_id", String.valueOf(audio.getOwnerId())));
                JSONObject res = VKConnect.api(delete ? "audio.delete" : "audio.add",post);
                // A reply without "response", for example an API error object, falls through to
                // return false.
                if(res.has("response")){
                    try {
                        // For delete, only a response of exactly 1 counts as success and removes
                        // the local row matching both the VK id and the owner.
                        if(delete && res.getInt("response") == 1){
                            SQLiteDatabase sql = SQL.newInstance().getWritableDatabase();
                            sql.delete("audios", "vk_id = ? AND owner_id = ?", new String[]{ String.valueOf(audio.getId()), String.valueOf(audio.getOwnerId()) });
                            sql.close();
                            return true;
                        }else if(!delete && res.getInt("response") > 2){
                            SQLiteDatabase sql = SQL.newInstance().getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put( "vk_id", res.getInt("response"));
                            cv.put( "owner_id", MainApplication.userId);
                            cv.put( "artist", audio.getArtist());
                            cv.put( "title", audio.getTitle() );
                            cv.put( "genre_id", 999);
                            cv.put( "album_id", 1);
                            cv.put( "lyrics_id", 1);
                            cv.put( "isPost", MainApplication.FALSE );
                            cv.put( "size", audio.getSize());
                            cv.put( "url", audio.getUri() );
                            cv.put( "isCache", audio.isCache() ? MainApplication.TRUE : MainApplication.FALSE);
                            cv.put( "duration", audio.getDuration() );
                            sql.insert("audios", null, cv);
                            sql.close();
                            return true;
                        }else{
                            return false;
                        }
                    } catch (JSONException e) {
                        return false;
                    }catch (SQLiteException e){
                        // local DB failed after a successful delete, so undo it on the server
                        if(delete){
                            VKConnect.api("audio.restore", post);
                        }
                        return false;
                    }catch (Exception e) {
                        return false;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        String res = "Добавлено";
        if(delete) res = "Удалено";
        if(!result){
            if(delete){
                res = "Не удалось удалить.";
            }else{
                res = "Добавить не получилось.";
            }
        }else{
            // The callback runs only on success, on the UI thread, after the dialog is gone.
            onADResult.onADResult();
        }
        Toast.makeText(context, res, Toast.LENGTH_LONG).show();
    }
}
