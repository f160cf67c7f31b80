/*
 * Tests the recommendations and popular screens opened from the main toolbar menu: their lists,
 * playback from them, selection download with the recorded size, the row popup menu, and
 * recommendations shown for a friend. open fires a menu item and returns the activity it started
 * through follow, and menu opens a row's popup and clicks an entry by its Russian label. The
 * recommendations test holds the server object's monitor so that a new screen has to show its
 * stored list.
 */
package ua.in.neural;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ua.in.neural.models.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppRun {

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private Activity open(MainActivity main, int menuItem) {
        toolbar(main).getMenu().performIdentifierAction(menuItem, 0);
        return follow();
    }

    private static Audio track(ListView list, int position) {
        return (Audio) list.getAdapter().getItem(position);
    }

    /**
     * Entries are matched by their displayed text, so these labels must follow the menu's strings.
     */
    private static void menu(ListView list, int position, String entry) {
        row(list, position).findViewById(R.id.popup_menu).performClick();
        clickPopup(entry);
    }

    @Test
    public void recommendationsPlayAndTheirSelectionDownloadsToBeShownWithItsSize() {
        Activity rec = open(loggedIn(), R.id.open_rec);
        assertEquals("Рекомендации", String.valueOf(toolbar(rec).getTitle()));
        ListView list = list(rec);
        // Recommendations never contain the logged-in user's own tracks (owner 1001).
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertFalse(track(list, i).getOwnerId() == 1001);

        list.performItemClick(row(list, 0), 0, 0);
        // MusicPlayer is read through static methods, so playback is checked without reaching the
        // player instance.
        waitFor("playback", MusicPlayer::isPlay);
        assertEquals(track(list, 0).getItemId(), MusicPlayer.getAudio().getItemId());

        Audio picked = track(list, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
        // R.string.selected puts the count phrase, here "1 файл", into the title.
        assertEquals(app.getString(R.string.selected, "1 файл"), String.valueOf(toolbar(rec).getTitle()));
        toolbar(rec).getMenu().performIdentifierAction(R.id.action_download, 0);
        assertEquals("Рекомендации", String.valueOf(toolbar(rec).getTitle()));
        serve();
        // A finished download records the file's size under the track id, and getSize returns it.
        waitFor("the recorded track", () -> MainApplication.getSize(picked.getItemId()) != null);

        // the stand-in answers no call while the test holds it: the screen shows its cached list
        synchronized (vk) {
            // The new screen's row 1 must show that recorded size, formatted by
            // Help.formatFileSize and placed before the bar.
            Activity again = Robolectric.buildActivity(MediaActivity.class, new Intent().putExtra("rec", true)).setup().get();
            ListView shown = list(again);
            String line = String.valueOf(((TextView) row(shown, 1).findViewById(R.id.audio_artist)).getText());
            // The line's text is the failure message, so a mismatch shows what was displayed.
            assertTrue(line, line.contains(Help.formatFileSize(MainApplication.getSize(picked.getItemId()).size) + " | "));
        }
    }

    @Test
    public void popularPutsTheMostAddedSongFirstWithoutHiddenArtistsAndAFriendsRecommendationsAreForHim() {
        MainActivity main = loggedIn();
        Activity popular = open(main, R.id.open_popular);
        assertEquals("Популярное", String.valueOf(toolbar(popular).getTitle()));
        ListView top = list(popular);
        // The most-added song comes first in the popular list.
        assertEquals("Осень", track(top, 0).getTitle());
        for (int i = 0; i < top.getAdapter().getCount(); i++)
            assertFalse("Coldplay".equals(track(top, i).getArtist()));

        // Starting MainActivity with user_id and name extras opens a friend's screen;
        // recommendations opened from it carry the friend's name as subtitle.
        MainActivity friend = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user_id", 1003).putExtra("name", "Сергей Коваленко")).setup().get();
        list(friend, 0);
        Activity rec = open(friend, R.id.open_rec);
        assertEquals("Сергей Коваленко", String.valueOf(toolbar(rec).getSubtitle()));
        ListView list = list(rec);
        boolean ivans = false;
        // The friend's recommendations must not contain the title "Вальс" and must hold at least
        // one track owned by 1001.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse("Вальс".equals(track(list, i).getTitle()));
            ivans |= track(list, i).getOwnerId() == 1001;
        }
        assertTrue(ivans);
    }

    @Test
    public void theRowMenuCopiesTheArtistAndAddsTheTrack() throws Exception {
        Activity rec = open(loggedIn(), R.id.open_rec);
        ListView list = list(rec);
        Audio track = track(list, 0);

        menu(list, 0, "Скопировать");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
        // Copy puts the artist, not the title, on the clipboard.
        assertEquals(track.getArtist(), String.valueOf(clipboard.getText()));

        menu(list, 0, "Добавить себе");
        waitFor("the add", () -> "Добавлено".equals(ShadowToast.getTextOfLatestToast()));
        // The added track is read back from the server as the first entry of user 1001's audio,
        // fetched with count=1.
        JSONObject first = VKConnect.api("audio.get", "owner_id=1001&count=1").getJSONObject("response")
                .getJSONArray("items").getJSONObject(0);
        assertEquals(track.getTitle(), first.getString("title"));
    }
}
