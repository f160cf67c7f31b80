/*
 * Drives DownloadService against the VK server that AppRun starts. A track queued from the music
 * list is looked up, written, recorded with its size and shown with it. The foreground
 * notification's cancel action ends a queue before anything is recorded. After a failed file,
 * later start requests still run on one worker thread. A name that leaves its folder, or a link
 * that cannot be looked up, is refused. Several tests lock vk to hold back the server's answers,
 * which freezes the queue at a known step.
 */
package ua.in.neural;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import ua.in.neural.models.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppRun {

    /**
     * Reads the notification posted under a download's id as "title: text", or null when none is
     * posted.
     */
    private String notified(int id) {
        NotificationManager manager = (NotificationManager) service(DownloadService.class).getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aQueuedTrackIsLookedUpWrittenRecordedAndThenShownWithItsSize() {
        MainActivity main = loggedIn();
        ListView music = list(main, 0);
        Audio track = (Audio) music.getAdapter().getItem(1); // the first has id 1, the queue's own notification
        row(music, 1).findViewById(R.id.popup_menu).performClick();
        clickPopup("Скачать");

        serve();
        // Music is expected in the folder for type 0 and named "artist - title.mp3".
        File file = new File(Help.getMainDir(0), track.getArtist() + " - " + track.getTitle() + ".mp3");
        waitFor("the recorded file", () -> MainApplication.getSize(track.getItemId()) != null);
        // The server serves 16000 bytes per second of duration, which is 128 kbps divided by 8. A
        // 180-second track therefore gives 2,880,000 bytes.
        assertEquals(track.getDuration() * 16000, file.length());
        assertEquals(file.getPath(), MainApplication.getSize(track.getItemId()).path);
        // The done notification uses the track's own id, so each download has its own entry.
        waitFor("the done notification", () -> (app.getString(R.string.music_downloadet) + ": " + file.getPath()).equals(notified(track.getId())));

        // A fresh MainActivity reloads the list, and that reload is what picks up the recorded
        // size.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView shown = list(again, 0);
        String line = String.valueOf(((TextView) row(shown, 1).findViewById(R.id.audio_artist)).getText());
        assertTrue(line, line.contains(Help.formatFileSize(file.length()) + " | 128 kbps"));
    }

    @Test
    public void cancelStopsTheQueue() {
        MainActivity main = loggedIn();
        ListView music = list(main, 0);
        // Long clicks select the first three rows, and the toolbar's download action then queues
        // all of them at once.
        for (int i = 0; i < 3; i++)
            music.getOnItemLongClickListener().onItemLongClick(music, row(music, i), i, 0);
        ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_download, 0);

        // the stand-in answers no call while the test holds it: the first track's link lookup waits
        synchronized (vk) {
            serve();
            try {
                // The first action of the foreground notification is the cancel, sent while the
                // first lookup is still blocked.
                shadowOf(service(DownloadService.class)).getLastForegroundNotification().actions[0].actionIntent.send();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Idling delivers the cancel before the lock is released, so the lookup is already
            // answered into a cancelled queue.
            idle();
        }
        DownloadService service = service(DownloadService.class);
        assertTrue(service.isCancelled);
        waitFor("the end of the queue", () -> shadowOf(service).isForegroundStopped());
        int recorded = 0;
        for (int i = 0; i < 3; i++)
            if (MainApplication.getSize(((Audio) music.getAdapter().getItem(i)).getItemId()) != null)
                recorded++;
        // None of the three tracks may be recorded, not even the one whose lookup was in flight.
        assertEquals(0, recorded);
    }

    /** The threads that run the service's queue. */
    private static long workers() {
        // Counts the live threads that have any frame from a nested or anonymous class of
        // DownloadService on their stack.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(DownloadService.class.getName() + "$"))).count();
    }

    @Test
    public void aFailedFileLeavesTheQueueToItsOneWorkerAndTitlesStayAsTheyAre() throws Exception {
        loggedIn();
        // This is the baseline, because earlier screens or tests may have left such threads alive.
        long before = workers();
        // Port 0 takes a free loopback port, and the backlog of 1 is enough for the single request
        // expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            synchronized (vk) {
                // the first file waits for this test's server, and the track behind it for its link
                app.startService(new Intent(app, DownloadService.class).putExtra("type", 3).putExtra("id", 5).putExtra("owner_id", 1003)
                        .putExtra("url", "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/d5.txt"));
                app.startService(new Intent(app, DownloadService.class).putExtra("id", 2).putExtra("owner_id", 1001));
                serve();
                try (Socket request = server.accept()) {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    // The request headers are read up to the blank line before the 404 with an
                    // empty body is written.
                    while (!lines.readLine().isEmpty())
                        ;
                    request.getOutputStream().write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                }
                waitFor("the failure", () -> notified(5) != null);
                app.startService(new Intent(app, DownloadService.class).putExtra("type", 3).putExtra("id", 4).putExtra("owner_id", 1003));
                serve();
                // The pause gives any newly started thread time to show up before the count.
                Thread.sleep(300);
                // Exactly one more worker than the baseline means the third start joined the
                // running queue instead of starting a second worker.
                assertEquals(before + 1, workers());
            }
        }
        File doc = new File(Help.getMainDir(3), "Ноты + аккорды 100%.pdf");
        // After the lock is released, the track and then the doc finish. The doc keeps its "+" and
        // "%" in its name and is 51200 bytes, that is 50 KiB.
        waitFor("the queue", () -> MainApplication.getSize("audio1001_2") != null && doc.length() == 51200);
        waitFor("the end of the queue", () -> shadowOf(service(DownloadService.class)).isStoppedBySelf());
    }

    @Test
    public void aNameThatLeavesItsFolderAndALinkThatCantBeHadAreRefused() {
        loggedIn();
        // Without a url, doc 5 is looked up, and the server names it with a path that climbs two
        // folders.
        app.startService(new Intent(app, DownloadService.class).putExtra("type", 3).putExtra("id", 5).putExtra("owner_id", 1003));
        serve();
        waitFor("the refusal", () -> notified(5) != null);
        assertTrue(notified(5).endsWith("../../escape.txt, Invalid file name"));
        // The file must not appear two levels above the docs folder, where that name would lead.
        assertFalse(new File(Help.getMainDir(3).getParentFile().getParentFile(), "escape.txt").exists());
        assertNull(MainApplication.getSize("doc1003_5"));

        // Track 999 is not known to the server, so its link lookup fails.
        app.startService(new Intent(app, DownloadService.class).putExtra("id", 999).putExtra("owner_id", 1001));
        serve();
        waitFor("the failed lookup", () -> notified(999) != null);
        assertTrue(notified(999).startsWith(app.getString(R.string.error_downloading)));
        assertNull(MainApplication.getSize("audio1001_999"));
    }
}
