package ua.in.neural;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import vkstub.VKServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does under Robolectric (MainApplication from the manifest, activities
 * from their intents) against a fresh VK stand-in, which the "vk_host" setting points at.
 */
public abstract class AppRun {
    protected VKServer vk;
    protected MainApplication app;

    @Before
    public void startStandIn() throws Exception {
        vk = VKServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        MainApplication.getSharedPreferences().edit().putString("vk_host", vk.address()).commit();
    }

    @After
    public void stopStandIn() {
        vk.stop();
    }

    /** Starts the launcher activity and follows the activities it starts; returns the one on top. */
    protected Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Activity next;
        while ((next = follow()) != null)
            activity = next;
        return activity;
    }

    /** Creates the activity that the app last asked to start, if it names one of the app's own. */
    protected Activity follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
