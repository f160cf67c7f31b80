/*
 * Turns each start request into the foreground playback notification. It reads the queue position
 * from the "index" extra, takes that Audio from MusicPlayer's shared list and asks whether the
 * player is playing, then shows the artist, the title and a play or pause icon. A tap on the
 * notification opens PlayerActivity.
 */
package ua.in.neural;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ua.in.neural.models.Audio;

/**
 * Playback notification: MusicPlayer starts it with the queue "index" on every track and state
 * change; it shows that track and whether it plays, and opens PlayerActivity.
 */
public class AudioPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is handed out.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int index = intent == null ? 0 : intent.getIntExtra("index", 0);
        // An index past the end, such as 3 for a three-track queue, posts nothing and leaves the
        // earlier notification as it was.
        if (index < MusicPlayer.audios.size()) {
            Audio audio = MusicPlayer.audios.get(index);
            boolean play = MusicPlayer.isPlay();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, PlayerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(play ? R.drawable.ic_play : R.drawable.ic_pause)
                    .setContentTitle(audio.getArtist())
                    .setContentText(audio.getTitle())
                    .setOngoing(play)
                    .setContentIntent(pendingIntent);
            // Id 2 is fixed, so each call replaces the same notification instead of adding one.
            startForeground(2, builder.build());
        }
        return START_NOT_STICKY;
    }
}
