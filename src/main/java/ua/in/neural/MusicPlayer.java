/*
 * Plays a queue of Audio tracks through one static MediaPlayer shared by the whole app;
 * newInstance must run first, since it creates the queue, the service intent and the player. Every
 * track change releases the current player and builds a new one, then startMusic sets the source
 * and prepares it asynchronously. Preparation starts playback, completion moves to the next track,
 * and a playback error either closes the queue or refreshes the track's URL and restarts. A single
 * OnMusicPlayer listener receives track, progress, play/pause and close events, and each state
 * change is sent to AudioPlayerService through updateNotification.
 */
package ua.in.neural;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.models.Audio;

public class MusicPlayer {

    /**
     * The current queue; play replaces its contents and close empties it.
     */
    public static List<Audio> audios;
    /**
     * Position of the current track in audios.
     */
    private static int index;

    /**
     * True from setting a source until the player is prepared.
     */
    public static boolean isLoading;

    private static Intent intent;

    private static MediaPlayer mediaPlayer;

    public static OnMusicPlayer onMusicPlayer = null;

    /**
     * Item id of the track being played, or null when nothing is queued.
     */
    public static String playingId = null;

    public static void newInstance() {
        index = 0;
        audios = new ArrayList<>();

        intent = new Intent(MainApplication.context, AudioPlayerService.class);

        isLoading = false;

        playingId = null;

        setPlayer();
    }

    /**
     * Replaces the queue with the given items, each cast to Audio, and starts the track at i. The
     * old player is released and a new one made, so startMusic always sets its source on a player
     * that has none yet.
     */
    public static void play(final int i, final List<Object> audiosItems) {
        index = i;

        audios.clear();

        for (int j = 0; j < audiosItems.size(); j++) {
            audios.add((Audio) audiosItems.get(j));
        }

        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        setPlayer();
        startMusic();
    }

    public static void next() {
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        setPlayer();

        // Wraps to the first track after the last one: with 3 tracks, index 2 becomes 0.
        if (audios.size() - 1 > index) {
            index++;
        } else {
            index = 0;
        }

        startMusic();
    }

    public static void prev() {
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        setPlayer();

        if (index >= 1) {
            index--;
        } else {
            // Wraps from the first track to the last: with 3 tracks, index 0 becomes 2. An empty
            // queue yields 1, but startMusic then closes without reading it.
            index = Math.abs(audios.size() - 1);
        }

        startMusic();
    }

    /**
     * Expects a freshly created player with no source, as play, next and prev provide; an empty
     * queue closes everything instead. Listeners first see a paused, loading state and the new
     * track, and playback begins only in the prepared callback.
     */
    public static void startMusic() {

        if (audios != null && audios.size() == 0) {
            close();
        } else {

            if (onMusicPlayer != null) onMusicPlayer.onPP(false);

            isLoading = true;

            updateNotification();

            final Audio audio = audios.get(index);

            if (onMusicPlayer != null)
                onMusicPlayer.onUpdate(audio);

            playingId = audio.getItemId();

            try {
                mediaPlayer.setDataSource(audio.getUri());
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        playMusic();
                        isLoading = false;
                        updateNotification();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Code -38 closes the player with no retry; any other error refetches the
                        // track's URL on a worker thread.
                        if (what == -38) {
                            close();
                        } else {
                            Log.e("errorMusicPlayer", what + ", " + extra);
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean error = true;
                                    try {

                                        JSONObject vk = VKConnect.api("audio.getById", "audios=" + audio.getOwnerId() + "_" + audio.getId());

                                        if (vk != null && vk.has("response")) {
                                            String url = vk.getJSONArray("response").getJSONObject(0).getString("url");
                                            // The refreshed track goes back at the same position,
                                            // so index still points at it.
                                            audios.remove(audio);

                                            audio.setUri(url);

                                            audios.add(index, audio);
                                            error = false;

                                            // a player in the error state takes no new
                                            // source, so the queue restarts on a fresh one
                                            Help.runOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    play(index, getAudios());
                                                }
                                            });
                                        }

                                    } catch (JSONException ignored) {
                                        error = true;
                                    } catch (Exception ignored) {
                                        error = true;
                                    }

                                    if (error)
                                        Help.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                error();
                                            }
                                        });
                                }
                            })).start();
                        }

                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener for it.
                        return true;
                    }
                });
                mediaPlayer.prepareAsync();
                // At the end of a track playback moves on, wrapping to the start of the queue.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        next();
                    }
                });
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                // A failure while setting the source or preparing closes the queue and shows the
                // network message.
                error();
            }
        }
    }

    public static Timer mTimer = null;

    /**
     * Starts playback and a timer that, every 200 ms after a 200 ms delay, posts the current
     * position and the duration read at start to the listener on the UI thread. Any earlier timer
     * is cancelled first, so only one reports at a time.
     */
    public static void playMusic() {

        mediaPlayer.start();

        if (onMusicPlayer != null) onMusicPlayer.onPP(true);

        final int duration = mediaPlayer.getDuration();

        if (mTimer != null) mTimer.cancel();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Help.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onMusicPlayer != null)
                            onMusicPlayer.onProgress(mediaPlayer.getCurrentPosition(), duration);
                    }
                });
            }
        }, 200, 200);
    }

    private static void updateNotification() {
        // The same intent object is reused each time; only its index extra changes before it is
        // sent again.
        intent.putExtra("index", index);
        MainApplication.context.startService(intent);
    }

    private static void setPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Stops and empties everything but leaves a new, empty player in place, so later calls still
     * find a non-null player.
     */
    public static void close() {
        if (onMusicPlayer != null) onMusicPlayer.onClose();

        if (mTimer != null) mTimer.cancel();

        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        setPlayer();

        audios.clear();
        index = 0;
        playingId = null;
    }

    public static boolean isPlay() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    public static void play() {
        mediaPlayer.start();

        if (onMusicPlayer != null) onMusicPlayer.onPP(true);

        updateNotification();
    }

    public static void pause() {
        mediaPlayer.pause();

        if (onMusicPlayer != null) onMusicPlayer.onPP(false);

        updateNotification();
    }

    public static void error() {
        close();
        Help.message(R.string.login_in_network);
    }

    /**
     * Registers the single listener, replacing any earlier one. With an empty queue it closes,
     * which reports onClose to the new listener; otherwise the listener gets the current track at
     * once.
     */
    public static void connect(OnMusicPlayer onMusicPlayer) {
        MusicPlayer.onMusicPlayer = onMusicPlayer;

        if (audios != null && audios.size() == 0) {
            close();
        } else {
            onMusicPlayer.onUpdate(audios.get(index));
        }
    }

    public static Audio getAudio() {
        return audios.size() == 0 ? null : audios.get(index);
    }

    /**
     * Returns a copy, which play needs: play clears audios before reading its argument, so passing
     * audios itself would empty the queue.
     */
    public static List<Object> getAudios() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < audios.size(); i++) {
            items.add(audios.get(i));
        }
        return items;
    }

    /**
     * Seeks the current player to the given position in milliseconds.
     */
    public static void setCurrent(int current) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(current);
    }

    /**
     * onPP reports play as true and pause as false; onProgress gives the position and the duration
     * in milliseconds.
     */
    public interface OnMusicPlayer {
        void onUpdate(Audio audio);

        void onProgress(int currentProgress, int maxProgress);

        void onClose();

        void onPP(boolean isPlay);
    }
}
