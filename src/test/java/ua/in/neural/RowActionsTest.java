/*
 * Tests the actions behind each row's popup menu, icon and tap across the four tabs: adding and
 * deleting tracks, artist search, complaint, copying, and downloading posters, videos, photos and
 * documents. tab switches the pager and returns that page's list, and menu clicks an entry by its
 * Russian label. audiosRows counts the local audios table, so the add and delete tests can see the
 * stored copy appear and go.
 */
package ua.in.neural;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ua.in.neural.models.Audio;
import ua.in.neural.models.Doc;
import ua.in.neural.models.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest extends AppRun {

    /**
     * Idling after the switch lets list find the new page's ListView.
     */
    private static ListView tab(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        idle();
        return list(main, position);
    }

    private static void menu(ListView list, int position, String entry) {
        row(list, position).findViewById(R.id.popup_menu).performClick();
        clickPopup(entry);
    }

    private static long audiosRows() {
        // Counts every row of the audios table in MainApplication.sql.
        return DatabaseUtils.queryNumEntries(MainApplication.sql, "audios");
    }

    @Test
    public void aFriendsTrackIsAddedAndOnesOwnDeleted() {
        loggedIn();
        // The user_id and name extras open user 1002's lists instead of the logged-in user's.
        MainActivity friend = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user_id", 1002).putExtra("name", "Ольга Смирнова")).setup().get();
        ListView olgas = list(friend, 0);
        Audio track = (Audio) olgas.getAdapter().getItem(2);

        menu(olgas, 2, "Добавить себе");
        waitFor("the add", () -> "Добавлено".equals(ShadowToast.getTextOfLatestToast()));
        // Adding stores exactly one row in audios.
        assertEquals(1, audiosRows());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the cached list shows first; the fresh one puts the added track on top
        waitFor("the added track on top", () -> track.getTitle().equals(((Audio) list(main, 0).getAdapter().getItem(0)).getTitle()));
        ListView mine = list(main, 0);
        Audio copy = (Audio) mine.getAdapter().getItem(0);
        menu(mine, 0, "Удалить");
        waitFor("the delete", () -> "Удалено".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting removes that stored row.
        assertEquals(0, audiosRows());
        // The reload finishes once the first row is no longer the deleted copy.
        waitFor("the reloaded list", () -> !((Audio) list(main, 0).getAdapter().getItem(0)).getItemId().equals(copy.getItemId()));
    }

    @Test
    public void theAudioMenuFindsTheArtistDownloadsAndComplains() {
        MainActivity main = loggedIn();
        ListView music = list(main, 0);
        Audio track = (Audio) music.getAdapter().getItem(2);

        menu(music, 2, "Скачать");
        // Download starts a service whose itemId extra is the track's id.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(track.getItemId(), download.getStringExtra("itemId"));

        menu(music, 2, "Жалоба");
        // The complaint address ends with the track id and the artist passed through Uri.encode,
        // which turns a space into %20.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("&audio=" + track.getItemId() + "&artist=" + android.net.Uri.encode(track.getArtist())));

        menu(music, 2, "Найти");
        // Find replaces tab 0's list with the artist's tracks; the wait holds until every row has
        // that artist.
        waitFor("the artist's tracks", () -> {
            ListView found = list(main, 0);
            for (int i = 0; i < found.getAdapter().getCount(); i++)
                if (!track.getArtist().equals(((Audio) found.getAdapter().getItem(i)).getArtist()))
                    return false;
            return true;
        });
    }

    @Test
    public void theVideoMenuDownloadsThePosterCopiesAndDownloadsTheVideo() {
        MainActivity main = loggedIn();
        ListView videos = tab(main, 1);
        Video video = (Video) videos.getAdapter().getItem(0);

        menu(videos, 0, "Скачать постер");
        serve();
        // The poster is saved in main dir 2 as the item id followed by "_poster".
        File poster = new File(Help.getMainDir(2), video.getItemId() + "_poster");
        waitFor("the poster", poster::exists);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE);
        menu(videos, 0, "Скопировать");
        assertEquals(video.getTitle(), String.valueOf(clipboard.getText()));
        menu(videos, 0, "Скопировать ссылку");
        // Copy link gives the m.vk.com address of video 1001_1.
        assertEquals("https://m.vk.com/video1001_1", String.valueOf(clipboard.getText()));

        menu(videos, 0, "Скачать видео");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three sizes are offered; item 1 is saved in main dir 1 as the title plus ".mp4" and must
        // reach 320 * 360 * 40 = 4608000 bytes.
        assertEquals(3, sizes.getListView().getAdapter().getCount());
        sizes.getListView().performItemClick(null, 1, 1);
        serve();
        File file = new File(Help.getMainDir(1), video.getTitle() + ".mp4");
        waitFor("the 360p video", () -> file.length() == 320 * 360 * 40);
    }

    @Test
    public void theVideoDownloadAsksForAPasswordLoginAfterTheVkAppsLogin() {
        loggedIn();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String appToken = MainApplication.accessToken;
        shadowOf(login).callOnActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("access_token", appToken).putExtra("user_id", 1001));
        MainActivity main = (MainActivity) follow();
        ListView videos = tab(main, 1);

        menu(videos, 0, "Скачать видео");
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) box.findViewById(R.id.vk_login)).getEditText().setText("ivan@example.com");
        ((TextInputLayout) box.findViewById(R.id.vk_pass)).getEditText().setText("kiev2016");
        // The positive button logs in with the typed address and password, which clears
        // intentLogin and replaces the token.
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the password login", () -> !MainApplication.intentLogin);
        assertFalse(appToken.equals(MainApplication.accessToken));
    }

    @Test
    public void photoAndDocRowsDownloadAndOpen() {
        MainActivity main = loggedIn();
        ListView photos = tab(main, 2);
        // The icon saves the photo in main dir 2 as photo1001_1; tapping the row opens its vk.com
        // address.
        row(photos, 0).findViewById(R.id.icon).performClick();
        serve();
        File photo = new File(Help.getMainDir(2), "photo1001_1");
        waitFor("the photo", photo::exists);
        photos.performItemClick(row(photos, 0), 0, 0);
        assertEquals("https://vk.com/photo1001_1", shadowOf(app).getNextStartedActivity().getDataString());

        ListView docs = tab(main, 3);
        Doc doc = (Doc) docs.getAdapter().getItem(0);
        row(docs, 0).findViewById(R.id.icon).performClick();
        serve();
        // The document is saved in main dir 3 under its title and must reach its listed size;
        // tapping the row opens its url.
        File file = new File(Help.getMainDir(3), doc.getTitle());
        waitFor("the document", () -> file.length() == doc.getSize());
        docs.performItemClick(row(docs, 0), 0, 0);
        assertEquals(doc.getUrl(), shadowOf(app).getNextStartedActivity().getDataString());
    }
}
