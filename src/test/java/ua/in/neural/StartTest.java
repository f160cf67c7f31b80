/*
 * Checks that, with no saved login, the app's first screen is LoginActivity, with its login and
 * password fields and a dialog already on screen.
 */
package ua.in.neural;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void withNoLoginTheAppShowsTheLoginScreenAndItsNotice() {
        assertFalse(MainApplication.isLogin());
        // The database must already exist before any activity starts, even without a login.
        assertNotNull(MainApplication.sql);

        Activity shown = launch();

        assertTrue(shown instanceof LoginActivity);
        assertNotNull(((TextInputLayout) shown.findViewById(R.id.vk_login)).getEditText());
        assertNotNull(((TextInputLayout) shown.findViewById(R.id.vk_pass)).getEditText());
        // The latest dialog must be showing, not merely built.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
    }
}
