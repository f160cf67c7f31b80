/*
 * Tests playback started from the main music list: the bottom bar and foreground notification of
 * AudioPlayerService, moving on to the next track, a stream error followed by a new lookup, and
 * the full PlayerActivity. play logs in, taps a row and waits for MusicPlayer to report playing,
 * leaving main and music set for track and the checks. ShadowMediaPlayer's media info provider
 * sets each source's duration and scheduled errors, which is how the tests make a track end or
 * fail, and idling the main looper moves playback time forward.
 */
package ua.in.neural;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import ua.in.neural.models.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppRun {

    /**
     * Set by play or directly by a test; track reads music, so one of them must run first.
     */
    private MainActivity main;
    private ListView music;

    private void play(int position) {
        main = loggedIn();
        music = list(main, 0);
        music.performItemClick(row(music, position), position, 0);
        waitFor("playback", MusicPlayer::isPlay);
    }

    private Audio track(int position) {
        return (Audio) music.getAdapter().getItem(position);
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void aTappedTrackPlaysInTheBottomBarAndTheNotification() {
        play(3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomPlayer).getVisibility());
        assertEquals(track(3).getTitle(), text(main, R.id.musicTitle));
        serve();
        // While playing, the foreground notification has the artist as title, the track title as
        // text, and the ongoing flag set.
        Notification playing = shadowOf(service(AudioPlayerService.class)).getLastForegroundNotification();
        assertEquals(track(3).getArtist(), playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(track(3).getTitle(), playing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The bottom bar button toggles playback; after the pause, the next notification drops
        // FLAG_ONGOING_EVENT.
        main.findViewById(R.id.musicButton).performClick();
        assertFalse(MusicPlayer.isPlay());
        serve();
        Notification paused = shadowOf(service(AudioPlayerService.class)).getLastForegroundNotification();
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        main.findViewById(R.id.musicButton).performClick();
        assertTrue(MusicPlayer.isPlay());
    }

    @Test
    public void theNextTrackFollowsWhenOneEnds() {
        // Every source lasts 1000 ms with no error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(0);

        // 1200 ms passes the 1000 ms duration, so the first track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        waitFor("the next track", () -> track(1).getTitle().equals(text(main, R.id.musicTitle)) && MusicPlayer.isPlay());
    }

    @Test
    public void aFailedStreamIsLookedUpAgainAndAMissingTrackClosesThePlayer() {
        AtomicInteger sources = new AtomicInteger();
        // Sources are counted: only the first gets an error 10 ms in (what 1, extra 0), so a
        // second source means the track was looked up again and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            if (sources.incrementAndGet() == 1)
                info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        main = loggedIn();
        music = list(main, 0);
        music.performItemClick(row(music, 0), 0, 0);
        // 100 ms passes the 10 ms error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the second try", () -> sources.get() == 2 && MusicPlayer.isPlay());

        // With the server stopped, the lookup after an error cannot get a new link.
        vk.stop();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        music.performItemClick(row(music, 1), 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the closed player", () -> main.findViewById(R.id.bottomPlayer).getVisibility() == View.GONE);
        // With no link found, the bottom player closes and the latest toast is login_in_network.
        assertEquals(app.getString(R.string.login_in_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayerScreenShowsTheQueueSeeksSkipsAndPauses() {
        play(0);
        // Tapping the bottom bar opens PlayerActivity, whose queue is the same 50 tracks.
        main.findViewById(R.id.bottomPlayer).performClick();
        Activity player = follow();
        assertTrue(player instanceof PlayerActivity);
        assertEquals(50, ((ListView) player.findViewById(R.id.listView2)).getAdapter().getCount());
        assertEquals(track(0).getTitle(), text(player, R.id.musicTitle));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // Progress 60000 ms followed by release seeks to one minute, which timeStart shows as
        // 01:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("the new position", () -> text(player, R.id.timeStart).equals("01:00"));

        player.findViewById(R.id.next_music_button).performClick();
        assertEquals(track(1).getTitle(), text(player, R.id.musicTitle));
        // Next and previous move through the queue in list order.
        player.findViewById(R.id.prev_music_button).performClick();
        assertEquals(track(0).getTitle(), text(player, R.id.musicTitle));
        waitFor("playback", MusicPlayer::isPlay);
        player.findViewById(R.id.PP_button).performClick();
        assertFalse(MusicPlayer.isPlay());

        ListView queue = (ListView) player.findViewById(R.id.listView2);
        row(queue, 2).findViewById(R.id.popup_menu).performClick();
        clickPopup("Скачать");
        Intent download = shadowOf(app).getNextStartedService();
        // Playback starts its own service too, so started services are skipped until the
        // DownloadService one.
        while (!DownloadService.class.getName().equals(download.getComponent().getClassName()))
            download = shadowOf(app).getNextStartedService();
        assertEquals(track(2).getItemId(), download.getStringExtra("itemId"));
    }
}
