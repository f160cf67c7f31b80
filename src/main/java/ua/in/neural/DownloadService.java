/*
 * Runs a foreground service that downloads VK audio, video, documents and photos one at a time
 * into per-type folders. Each start command turns its intent extras into a FileModel and appends
 * it to a synchronized queue. startDownload runs at most one worker thread, which resolves missing
 * links through the VK API, streams the file, records it with SQL.setFile and posts a done or
 * error notification. Progress shares notification id 1 with the foreground notification, while
 * result notifications use the item's id. When the queue empties or the cancel action fires, the
 * worker removes the foreground notification and stops the service.
 */
package ua.in.neural;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service{

    /**
     * Set by the cancel receiver and polled by the worker between items and between 4096-byte
     * chunks. Only onCreate sets it to false.
     */
    public boolean isCancelled;
    private boolean isDownloading;
    private List<FileModel> items;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;
    /**
     * Last percentage sent to the notification. 0 means the link is still being resolved, which
     * shows an indeterminate bar.
     */
    private int mProgress;
    private static final String CANCEL = "ua.in.neural.CANCEL_DOWNLOAD";
    private CancelDownloadReceiver cancelReceiver;

    @Override
    public void onCreate() {
        // the worker thread reads and removes items while start commands add them
        items = Collections.synchronizedList(new ArrayList<FileModel>());
        isDownloading = false;
        mProgress = 0;
        isCancelled = false;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        cancelReceiver = new CancelDownloadReceiver();
        registerReceiver(cancelReceiver, new IntentFilter(CANCEL));
        // setPackage keeps the cancel broadcast inside this app, matching the receiver registered
        // just above.
        Intent cancelIntent = new Intent(CANCEL).setPackage(getPackageName());
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.geting_link))
                .setContentText(getString(R.string.notification_timer))
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel_notification), pendingIntentCancel);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("ads", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // Starts indeterminate, because the first item may still need its link resolved.
        mBuilder.setProgress(100, 0, true);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate. Without it the receiver would stay registered
        // after the service stops.
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    /**
     * Receiver for the notification's cancel button. It is an inner non-static class, so the
     * system cannot create it from the broadcast alone: onCreate registers an instance.
     */
    public class CancelDownloadReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            isCancelled = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Called for every startService. Each call queues one item, makes sure the worker runs and
     * keeps the service in the foreground with notification id 1. A null intent queues nothing but
     * still runs the same start and foreground steps.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            FileModel fileModel = new FileModel();
            // Without a url extra the link stays null, and the worker resolves it from type,
            // owner_id and id.
            if(intent.hasExtra("url"))
            fileModel.url = intent.getStringExtra("url");
            fileModel.name = intent.getStringExtra("name");
            fileModel.type = intent.getIntExtra("type", 0);
            fileModel.id = intent.getIntExtra("id", 0);
            fileModel.itemId = intent.getStringExtra("itemId");
            fileModel.owner_id = intent.getIntExtra("owner_id", 0);
            if(fileModel.type == 1){
                // video_size is an index into the list of available mp4 qualities built in
                // downloading, where 0 is 240p.
                fileModel.videoSize = intent.getIntExtra("video_size", 0);
            }
            items.add(fileModel);
            String fileID = "doc";
            switch (fileModel.type){
                case 0: fileID = "audio"; break;
                case 3: fileID = "doc"; break;
                case 2: fileID = "photo"; break;
                case 1: fileID = "video"; break;
            }
            // A missing itemId is derived from the type, owner and id. For example, type 1, owner
            // 5 and id 7 give "video5_7", and an unknown type falls back to "doc".
            if (fileModel.itemId == null) fileModel.itemId = fileID + fileModel.owner_id + "_" + fileModel.id;
        }
        startDownload();
        startForeground(1, mBuilder.build());
        return super.onStartCommand(intent, flags, startId);
    }



    public void startDownload(){
        // Guards against a second worker; the flag is cleared when the loop ends.
        if(!isDownloading){
            isDownloading = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isDownloading = true;
                    // The item stays at the head of the queue while it downloads and is removed
                    // only afterwards, so the queue size shown in the notification still counts
                    // it.
                    while(!isCancelled && items.size() != 0){
                        FileModel fileModel = items.get(0);
                        downloading(fileModel);
                        items.remove(fileModel);
                    }
                    // Once the queue is empty or cancelled, the worker drops the foreground
                    // notification and stops the service.
                    isDownloading = false;
                    hideNotification();
                }

                private boolean isCancelled() {
                    return isCancelled;
                }

                private void downloading(FileModel fileModel) {
                    // no direct link yet: resolve it through the VK API first
                    if(fileModel.url == null){
                        // Progress 0 switches the notification to the indeterminate "getting link"
                        // state for this item.
                        updateProgress(0, fileModel);
                        try {
                            switch (fileModel.type){
                                case 3:
                                    // Documents use docs.getById with an owner_id_id pair. The
                                    // first response entry supplies both the file name and the
                                    // direct URL.
                                    JSONObject vk = VKConnect.api("docs.getById","docs=" + fileModel.owner_id + "_" + fileModel.id);
                                    if(vk != null && vk.has("response")){
                                        vk = vk.getJSONArray("response").getJSONObject(0);
                                        fileModel.name = vk.getString("title");
                                        fileModel.url = vk.getString("url");
                                    }
                                    break;
                                case 1:
                                    vk = VKConnect.api("video.get", "videos=" + fileModel.owner_id + "_" + fileModel.id);
                                    if(vk != null && vk.has("response")){
                                        vk = vk.getJSONObject("response").getJSONArray("items").getJSONObject(0);
                                        fileModel.name = vk.getString("title") + ".mp4";
                                        if(vk.has("files")){
                                            vk = vk.getJSONObject("files");
                                            if(vk.has("mp4_240")){
                                                List<String> sizes = new ArrayList<>();
                                                sizes.add(vk.getString("mp4_240"));
                                                if(vk.has("mp4_360"))
                                                sizes.add(vk.getString("mp4_360"));
                                                if(vk.has("mp4_480"))
                                                sizes.add(vk.getString("mp4_480"));
                                                if(vk.has("mp4_720"))
                                                sizes.add(vk.getString("mp4_720"));
                                                if(vk.has("mp4_1080"))
                                                sizes.add(vk.getString("mp4_1080"));
                                                // Qualities are added in ascending order and only if
                                                // present, so the index picks the n-th available
                                                // one. For example, videoSize 2 with 240, 360 and
                                                // 480 present gives the 480 URL. An index past the
                                                // list throws, and the generic catch below reports
                                                // it as "Exception #1".
                                                fileModel.url = sizes.get(fileModel.videoSize);
                                            }
                                        }
                                    }
                                    break;
                                // Every other type, including 0 and 2, is resolved through
                                // audio.getById and named "artist - title.mp3".
                                default:
                                    vk = VKConnect.api("audio.getById","audios=" + fileModel.owner_id + "_" + fileModel.id);
                                    if(vk != null && vk.has("response")){
                                        vk = vk.getJSONArray("response").getJSONObject(0);
                                        fileModel.name = vk.getString("artist") + " - " + vk.getString("title") + ".mp3";
                                        fileModel.url = vk.getString("url");
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            errorNotification(fileModel, "JSONException: " + e + ", fileModel.type: " + fileModel.type);
                        }catch (IllegalAccessError e) {
                            errorNotification(fileModel, "IllegalAccessError: " + e);
                        } catch (Exception e) {
                            errorNotification(fileModel, "Exception #1: " + e);
                        }
                    }
                    // If resolution failed, the URL is still null and the item is skipped, after
                    // any error notification from the catches above.
                    if(fileModel.url != null && !isCancelled()){
                        InputStream input = null;
                        OutputStream output = null;
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(fileModel.url);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.connect();
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                errorNotification(fileModel, "VK Error: "+ connection.getResponseCode() +"_"+connection.getResponseMessage());
                            }else {
                                int fileLength = connection.getContentLength();
                                input = connection.getInputStream();
                                String mainDir = String.valueOf(Help.getMainDir(fileModel.type));
                                String fileDir = mainDir + "/" + fileModel.name;
                                Log.e("fileDir", fileDir);
                                // The name comes from the request or the API, so it is checked to
                                // stay inside the type's folder before anything is written.
                                if (!isInsideDir(mainDir, fileDir)) {
                                    errorNotification(fileModel, "Invalid file name");
                                    return;
                                }
                                output = new FileOutputStream(fileDir);
                                byte data[] = new byte[4096];
                                long total = 0;
                                int count;
                                // Cancellation is checked before each chunk is written, so a
                                // cancel stops the copy within one 4096-byte read.
                                while ((count = input.read(data)) != -1) {
                                    if (isCancelled()) {
                                        input.close();
                                        return;
                                    }
                                    total += count;
                                    // Content length is -1 when the server omits it, and then no
                                    // percentage is shown. Otherwise, for example, 2048 of 8192
                                    // bytes gives 25.
                                    if (fileLength > 0)
                                        updateProgress((int) (total * 100 / fileLength), fileModel);
                                    output.write(data, 0, count);
                                }
                                Help.addMediaToGallery(Uri.fromFile(new File(fileDir)));
                                fileModel.dir = fileDir;
                                // The length stored is the Content-Length header, not the counted
                                // bytes.
                                SQL.setFile(fileModel.itemId, fileDir, fileLength);
                                doneNotification(fileModel);
                            }
                        } catch (Exception e) {
                            errorNotification(fileModel, "Exception #2: " + e);
                        }finally {
                            try {
                                if (output != null)
                                    output.close();
                                if (input != null)
                                    input.close();
                            } catch (IOException ignored) {
                            }

                            if (connection != null)
                                connection.disconnect();
                        }
                    }
                }
            });
            thread.start();
        }
    }


    /**
     * Canonical paths resolve "..", "." and symbolic links. The trailing separator stops a sibling
     * folder with the same prefix from matching. With base /a/music, /a/music2/x is rejected while
     * /a/music/x is accepted.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Logs the error and posts a separate notification keyed by the item's id, so a later result
     * for the same id replaces it. The notification is built on the UI thread through
     * Help.runOnUIThread.
     */
    public void errorNotification(final FileModel fileModel, final String error){
        Log.e("errorDownload", error);
        Help.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(getString(R.string.error_downloading))
                        .setContentText(fileModel.name + ", " + error);
                Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class);
                notificationIntent.putExtra("ads", true);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                notificationManager.notify(fileModel.id, builder.build());
            }
        });
    }

    public void updateProgress(int progress, final FileModel fileModel){
        // Only a changed percentage posts an update, which keeps per-chunk calls from flooding the
        // notification manager. The posted Runnable reads mProgress when it runs, so it may show a
        // newer value than the one that triggered it.
        if(mProgress != progress){
            mProgress = progress;
            Help.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if(mProgress == 0){
                        mBuilder.setProgress(100, 0, true)
                                .setContentTitle(getString(R.string.geting_link));
                    }else{
                        mBuilder.setProgress(100, mProgress, false)
                                .setContentTitle(getString(R.string.downloading_file_two));
                    }
                    mBuilder.setContentText( mProgress + "% | " + fileModel.name)
                            .setContentInfo(String.valueOf(items.size() ));
                    notificationManager.notify(1, mBuilder.build());
                }
            });
        }
    }


    public void doneNotification(final FileModel fileModel){
        // dir is set only after the whole stream was written, so null here means no file was
        // saved.
        if(fileModel.dir == null){
            errorNotification(fileModel, "Error File Download");
        }else{
            Help.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String typeTitle = getString(R.string.doc_downloadet);
                    // Type 3 and unknown types keep the document title.
                    switch (fileModel.type){
                        case 0: typeTitle = getString(R.string.music_downloadet); break;
                        case 2: typeTitle = getString(R.string.photo_downloader); break;
                        case 1: typeTitle = getString(R.string.video_downloadet); break;
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(typeTitle)
                            .setContentText(fileModel.dir);
                    Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class);
                    notificationIntent.putExtra("ads", true);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                    notificationManager.notify(fileModel.id, builder.build());
                }
            });
        }
    }

    public void hideNotification(){
        Help.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread after the worker ends. It removes the progress
                // notification and stops the service, which leads to onDestroy.
                stopForeground(true);
                stopSelf();
            }
        });
    }

}
