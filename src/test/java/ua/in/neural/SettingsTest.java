/*
 * Robolectric tests of the settings screen, which is opened from a logged-in main screen through
 * the toolbar menu. The first test checks the four folder paths and the choice among three
 * download methods, which is saved under type_download and shown as the method's label. The second
 * test turns the bitrate switch on and checks that the setting survives a fresh onCreate. It then
 * checks that rows of the music list and of the recommendations show a size and a bitrate, both on
 * the first opening and on a reopening.
 */
package ua.in.neural;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ua.in.neural.models.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

    private MainActivity main;

    /**
     * Logs in, then fires the toolbar's settings item as a tap would. main is kept so that the
     * second test can return to its lists after it finishes the settings screen.
     */
    private Activity settings() {
        main = loggedIn();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.open_settings, 0);
        return follow();
    }

    /**
     * String.valueOf turns the view's CharSequence into a String, since assertEquals against a
     * String fails for any other CharSequence, such as a Spannable, even when the characters
     * match.
     */
    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void theFoldersShowAndTheDownloadMethodIsChosen() {
        Activity settings = settings();
        // Indexes 0 to 3 of getMainDir are matched to the music, video, photo and document rows,
        // in that order.
        assertEquals(Help.getMainDir(0).toString(), text(settings, R.id.music_dir));
        assertEquals(Help.getMainDir(1).toString(), text(settings, R.id.video_dir));
        assertEquals(Help.getMainDir(2).toString(), text(settings, R.id.photo_dir));
        assertEquals(Help.getMainDir(3).toString(), text(settings, R.id.doc_dir));
        assertEquals(app.getString(R.string.setting_standart), text(settings, R.id.downloader));

        settings.findViewById(R.id.downloader_layout).performClick();
        AlertDialog methods = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, methods.getListView().getAdapter().getCount());
        // Position 2 is the last of the three methods, so the assertions below expect 2 to be
        // saved under type_download and the browser label to be shown.
        methods.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(2, MainApplication.getSharedPreferences().getInt("type_download", 0));
        assertEquals(app.getString(R.string.setting_browser), text(settings, R.id.downloader));
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.adView)).getChildCount()); // its one banner
    }

    @Test
    public void theBitrateSwitchSurvivesARestartAndTheRowsThenShowSizeAndBitrate() {
        Activity settings = settings();
        settings.findViewById(R.id.bitrateoption).performClick();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch1)).isChecked());

        // The flag is cleared by hand, so the next assertion passes only if onCreate sets it again
        // from what the switch saved.
        MainApplication.getBitRate = false;
        app.onCreate(); // the next start of the app
        assertTrue(MainApplication.getBitRate);

        settings.finish();
        ListView music = list(main, 0);
        Audio track = (Audio) music.getAdapter().getItem(0);
        String url = track.getUri();
        waitFor("the size of the first track", () -> String.valueOf(((TextView) row(music, 0)
                .findViewById(R.id.audio_artist)).getText()).contains(" kbps | "));
        String line = String.valueOf(((TextView) row(music, 0).findViewById(R.id.audio_artist)).getText());
        // 16000 is 128 kbps in bytes per second (128000 / 8), so the expected size is the duration
        // times that; a 200 s track gives 3,200,000 bytes before formatting.
        assertTrue(line, line.contains(Help.formatFileSize(track.getDuration() * 16000) + " | 128 kbps"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity must list the same first track, compared by its URI.
        assertEquals(url, ((Audio) list(again, 0).getAdapter().getItem(0)).getUri());

        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.open_rec, 0);
        ListView rec = list(follow());
        waitFor("the sizes of the recommendations", () -> String.valueOf(((TextView) row(rec, 0)
                .findViewById(R.id.audio_artist)).getText()).contains(" kbps | "));

        // reopened, the screen shows its cached list while the stand-in is held, then the fresh one
        ListView reopened;
        ListAdapter cached;
        synchronized (vk) {
            ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.open_rec, 0);
            reopened = list(follow());
            cached = reopened.getAdapter();
        }
        // The adapter is compared by identity, so the wait ends only when the screen sets a new
        // adapter, not when the cached one changes its rows.
        waitFor("the fresh list", () -> reopened.getAdapter() != cached);
        waitFor("the known sizes in the fresh list", () -> String.valueOf(((TextView) row(reopened, 0)
                .findViewById(R.id.audio_artist)).getText()).contains(" kbps | "));
    }
}
