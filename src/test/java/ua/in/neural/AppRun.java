package ua.in.neural;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import vkstub.VKServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does under Robolectric (MainApplication from the manifest, activities
 * and services from their intents) against a fresh VK stand-in, which the "vk_host" setting points
 * at. The device's part: storage is mounted, the media player plays any source for 3 minutes,
 * and the clock is in a zone half an hour off the whole hours.
 */
public abstract class AppRun {
    protected VKServer vk;
    protected MainApplication app;
    /**
     * One controller per service class, so repeated starts reach one instance, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept to restore afterwards, since TimeZone.setDefault changes the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /** The screens that launch() and follow() opened, in order. */
    protected final List<Activity> opened = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        vk = VKServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // commit is synchronous, so the host is written before any screen reads it.
        MainApplication.getSharedPreferences().edit().putString("vk_host", vk.address()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 180000 ms (3 minutes) and no preparation delay, so tracks prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // UTC+5:30, half an hour off the hour, so time code that assumes whole-hour offsets shows
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void stopStandIn() {
        vk.stop();
        // Restored because later test classes run in the same JVM.
        TimeZone.setDefault(zone);
        // the app's process ends here: its player's progress timer with it
        if (MusicPlayer.mTimer != null)
            MusicPlayer.mTimer.cancel();
    }

    /** Starts the launcher activity and follows the activities it starts; returns the one on top. */
    protected Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        // Always built as MainActivity; the launcher intent supplies only action and categories.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        opened.add(activity);
        Activity next;
        // Follows started activities until none is pending; the last one is on top.
        while ((next = follow()) != null)
            activity = next;
        return activity;
    }

    /** Creates the activity that the app last asked to start, if it names one of the app's own. */
    protected Activity follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // No component means an implicit intent, such as a browser link, which opens none of the
        // app's screens.
        if (intent == null || intent.getComponent() == null)
            return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            opened.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the login screen as a user does; returns the screen that opens then. */
    protected Activity login(String login, String pass) {
        Activity screen = launch();
        // Closes the notice dialog the login screen shows first.
        ShadowDialog.getLatestDialog().dismiss();
        ((TextInputLayout) screen.findViewById(R.id.vk_login)).getEditText().setText(login);
        ((TextInputLayout) screen.findViewById(R.id.vk_pass)).getEditText().setText(pass);
        screen.findViewById(R.id.vk_start).performClick();
        // Waits on the stored login, since LoginVK answers from a background task.
        waitFor("the login", MainApplication::isLogin);
        // LoginVK starts MainActivity in the same step that stores the login, so it is pending by
        // now.
        return follow();
    }

    /** Ivan's main screen, with the first-run dialog closed and his music shown. */
    protected MainActivity loggedIn() {
        MainActivity main = (MainActivity) login("ivan@example.com", "kiev2016");
        // The dialog may not come; only one that shows is closed.
        Dialog invitation = ShadowDialog.getLatestDialog();
        if (invitation != null)
            invitation.dismiss();
        // Returns only once the music tab has rows.
        list(main, 0);
        return main;
    }

    /** The view of a MainActivity tab (0 music, 1 video, 2 photo, 3 docs), once its load is over. */
    protected static View page(MainActivity main, int type) {
        // One-element array so the lambda can set the result.
        final View[] view = new View[1];
        // A tab counts once its progress bar is no longer visible; fragments without a view are
        // skipped.
        waitFor("tab " + type, () -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments())
                if (fragment instanceof PagerFragment && fragment.getView() != null
                        && fragment.getArguments().getInt("type") == type
                        && fragment.getView().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE)
                    view[0] = fragment.getView();
            return view[0] != null;
        });
        return view[0];
    }

    /** The list of a MainActivity tab, once it has rows. */
    protected static ListView list(MainActivity main, int type) {
        ListView list = (ListView) page(main, type).findViewById(R.id.listView);
        waitFor("rows in tab " + type, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The list of a screen with one list, once it has rows. */
    protected static ListView list(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Lays a list out, so that its rows exist as views. */
    protected static View row(ListView list, int position) {
        // 480 x 4000 px leaves room for every row the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // getChildAt counts from the first visible row; null if the position is outside the
        // laid-out rows.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps an entry of the popup menu that is showing. */
    protected static void clickPopup(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().startsWith(title)) {
                items.performItemClick(null, i, 0);
                return;
            }
        fail("no popup entry " + title);
    }

    /**
     * Depth-first; the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the services that the app asked to start, as Android does: one instance per service. */
    protected void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // With no component there is no class to build, so the intent is dropped.
            if (intent.getComponent() == null)
                continue; // Google's services, which have no stand-in here
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // create() runs on the first start only; later intents reach the same
                    // instance.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    protected <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException if serve() never started this service.
        return type.cast(services.get(type.getName()).get());
    }

    protected static void idle() {
        // Runs only what is already queued on the main looper; background threads are not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title that a support AlertDialog shows. */
    protected static String title(Dialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 20 s limit, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles first so results that background threads posted are handled before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                // A short pause lets background threads go on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
