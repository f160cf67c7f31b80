/*
 * Tests MainActivity's public calls getLink, downloadFile, itemAlert and openVK, and how
 * VideoPlayer starts. method stores type_download, which picks how getLink hands a file over: 1
 * saves it in the download folder, 0 queues it with the system DownloadManager, and 2 starts an
 * activity to view the link. toast waits until the given text is the latest toast, because the
 * downloads finish in the background.
 */
package ua.in.neural;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import ua.in.neural.models.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest extends AppRun {

    private static void method(int typeDownload) {
        MainApplication.getSharedPreferences().edit().putInt("type_download", typeDownload).commit();
    }

    private static void toast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void getLinkHandsTheFileToTheChosenDownloadMethod() {
        MainActivity main = loggedIn();

        method(1); // the app's own download into the download folder
        main.getLink(0, 1001, 2, 0);
        toast(app.getString(R.string.file_downloadet));
        // The saved track is named "artist - title.mp3" and must be exactly 157 * 16000 = 2512000
        // bytes.
        assertEquals(157 * 16000, new File(Help.getDownLoadDir(), "Синий Город - Дорога домой.mp3").length());
        main.getLink(3, 1003, 4, 0); // a title with a plus and a percent sign is the file's name as it is
        // The document must reach 51200 bytes.
        waitFor("the document", () -> new File(Help.getDownLoadDir(), "Ноты + аккорды 100%.pdf").length() == 51200);

        method(0); // the system's download manager
        main.getLink(3, 1001, 1, 0);
        toast(app.getString(R.string.processing_file, Help.getDownLoadDir().toString()));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The queued request's URI is the server's file address for d1.pdf.
        assertEquals(vk.address() + "/files/d1.pdf", String.valueOf(shadowOf(shadowOf(manager).getRequest(0)).getUri()));

        method(2); // whatever app views the link
        main.getLink(1, 1001, 1, 1);
        waitFor("the viewer", () -> {
            Intent view = shadowOf(app).peekNextStartedActivity();
            // The viewing intent's data is the 360p file address.
            return view != null && (vk.address() + "/files/v1_360.mp4").equals(view.getDataString());
        });
    }

    @Test
    public void aMissingLinkAndANameOutsideTheFolderAreRefused() {
        MainActivity main = loggedIn();
        method(1);
        main.getLink(0, 1001, 999, 0);
        // Item 999 has no link, so error_no_link is shown and nothing is saved.
        toast(app.getString(R.string.error_no_link));

        // A name that climbs out of the download folder is refused with the error prefix followed
        // by the message, and no file appears in the parent folder.
        main.downloadFile(vk.address() + "/files/d3.txt", "../escape.txt");
        toast(app.getString(R.string.error) + "Invalid file name: ../escape.txt");
        assertFalse(new File(Help.getDownLoadDir().getParentFile(), "escape.txt").exists());
    }

    @Test
    public void itemAlertOpensTheItemInTheVkAppOrElseOnTheWeb() {
        MainActivity main = loggedIn();
        Audio track = (Audio) list(main, 0).getAdapter().getItem(1);
        main.itemAlert(track);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(track.getTitle() + " - " + track.getArtist(), title(alert));
        ((AlertDialog) alert).getListView().performItemClick(null, 0, 0);
        assertEquals("vkontakte://vk.com/audio1001_2", shadowOf(app).getNextStartedActivity().getDataString());

        // a device without the VK app: only a browser views the address
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/audio1001_2")), browser);
        main.openVK("vk.com/audio1001_2");
        assertEquals("http://vk.com/audio1001_2", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theVideoPlayerPlaysItsFileAndClosesWithoutOne() {
        // The file need not exist: only the path given to VideoView and the started state are
        // checked.
        File file = new File(Help.getMainDir(1), "clip.mp4");
        Activity player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(app, VideoPlayer.class).putExtra("file", file.getPath())).setup().get();
        assertFalse(player.isFinishing());
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(file.getPath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Without the file extra, the activity finishes itself during setup.
        assertTrue(Robolectric.buildActivity(VideoPlayer.class).setup().get().isFinishing());
    }
}
