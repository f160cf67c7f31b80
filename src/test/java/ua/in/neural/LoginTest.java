/*
 * Exercises the login screen as a user would. A password login stores the token and leaves only
 * MainActivity open. An empty field or a wrong password stops before anything is stored. A captcha
 * answer repeats the login. The VK app's activity result is accepted only when it is OK. The
 * notice, the DMCA dialog, the join link and the back key act as the screen shows.
 */
package ua.in.neural;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

    /** Back on the main screen then leaves the app: the launcher and the login screen are closed. */
    private void onlyTheMainScreenStays() {
        // The last screen opened must be MainActivity, and every earlier one, the launcher and the
        // login screen, must be finishing.
        assertTrue(opened.get(opened.size() - 1) instanceof MainActivity);
        for (Activity before : opened.subList(0, opened.size() - 1))
            assertTrue(before.isFinishing());
    }

    @Test
    public void passwordLoginStoresTheLoginAndOpensTheMainScreen() {
        // The login helper clicks start, waits for MainApplication.isLogin and then builds the
        // started screen.
        Activity next = login("ivan@example.com", "kiev2016");

        assertTrue(next instanceof MainActivity);
        assertEquals(1001, MainApplication.userId);
        // A password login keeps intentLogin false, which tells it apart from the VK app's login.
        assertFalse(MainApplication.intentLogin);
        // The token must also be written to preferences, so that it outlives the process.
        assertEquals(MainApplication.accessToken, MainApplication.getSharedPreferences().getString("access_token", null));
        assertTrue(MainApplication.getSharedPreferences().getBoolean("isLogin", false));
        onlyTheMainScreenStays();
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsSent() {
        Activity screen = launch();
        // The notice dialog that opens with the login screen is closed first.
        ShadowDialog.getLatestDialog().dismiss();
        ((TextInputLayout) screen.findViewById(R.id.vk_login)).getEditText().setText("ivan@example.com");

        screen.findViewById(R.id.vk_start).performClick();

        // Only the password is left empty, and that field alone is marked with the to_input error.
        assertEquals(app.getString(R.string.to_input), String.valueOf(((TextInputLayout) screen.findViewById(R.id.vk_pass)).getError()));
        assertFalse(MainApplication.isLogin());
    }

    @Test
    public void aWrongPasswordShowsTheFailure() {
        Activity screen = launch();
        ShadowDialog.getLatestDialog().dismiss();
        ((TextInputLayout) screen.findViewById(R.id.vk_login)).getEditText().setText("ivan@example.com");
        ((TextInputLayout) screen.findViewById(R.id.vk_pass)).getEditText().setText("wrong");

        screen.findViewById(R.id.vk_start).performClick();

        // A wrong password is reported as the no_login toast, and the login screen stays with no
        // activity started.
        waitFor("the failure", () -> app.getString(R.string.no_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainApplication.isLogin());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCaptchaIsAskedAndTheLoginRepeatedWithTheTypedKey() {
        // This account's login is answered with a captcha request by the server.
        Activity screen = launch();
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.dismiss();
        ((TextInputLayout) screen.findViewById(R.id.vk_login)).getEditText().setText("olga@example.com");
        ((TextInputLayout) screen.findViewById(R.id.vk_pass)).getEditText().setText("lviv2016");
        screen.findViewById(R.id.vk_start).performClick();

        // The captcha counts as shown once the latest dialog is no longer the notice closed above.
        waitFor("the captcha", () -> ShadowDialog.getLatestDialog() != notice);
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.check), title(captcha));
        ((EditText) captcha.findViewById(R.id.code)).setText("k7m2");
        // In this dialog the negative button submits the typed key.
        captcha.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitFor("the login", MainApplication::isLogin);
        // The repeated login belongs to the second user, id 1002.
        assertEquals(1002, MainApplication.userId);
        assertTrue(follow() instanceof MainActivity);
    }

    @Test
    public void theVkAppsLoginResultIsStoredAndAnyOtherResultRefused() {
        Activity screen = launch();

        // Request code 100 is the VK app's login, and a cancelled result is refused with the
        // no_login toast.
        shadowOf(screen).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertFalse(MainApplication.isLogin());

        // An OK result is stored without any server call, with the token and user id taken from
        // its extras.
        shadowOf(screen).callOnActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token-from-the-app").putExtra("user_id", 1003));
        assertTrue(MainApplication.isLogin());
        // This path sets intentLogin, unlike the password login.
        assertTrue(MainApplication.intentLogin);
        assertEquals(1003, MainApplication.userId);
        assertTrue(follow() instanceof MainActivity);
        onlyTheMainScreenStays();
    }

    @Test
    public void theLoginScreenExtras() {
        Activity screen = launch();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The notice's positive button answers with a toast once the looper has run.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Отлично!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.dmca).performClick();
        AlertDialog dmca = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pravoobladatelyam), title(dmca));
        // The DMCA dialog's negative button opens its page in a viewer.
        dmca.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("http://vk.com/dmca", shadowOf(app).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.vkJoin).performClick();
        assertEquals("http://m.vk.com/join", shadowOf(app).getNextStartedActivity().getDataString());

        // Back does not leave the login screen; it only shows the login_in_vk_error toast.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.login_in_vk_error), ShadowToast.getTextOfLatestToast());
    }
}
