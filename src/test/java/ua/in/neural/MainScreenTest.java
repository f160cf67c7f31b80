/*
 * Robolectric tests drive the main screen's four tabbed lists, its search, selection, first-run
 * group invitation and exit against the server at vk.address(), checking row counts, toolbar
 * titles and stored preferences. The helpers switch the ViewPager and idle, read the toolbar, and
 * fire the pull-to-refresh listener directly instead of simulating a gesture. The paging test
 * points the vk_host preference at an unreachable local port so that one activity can only show
 * its stored list, then writes vk.address() back before the later activities load.
 */
package ua.in.neural;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import ua.in.neural.models.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {

    /**
     * Works for any activity; the tests read its title, subtitle and menu through it.
     */
    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /**
     * Switches without smooth scrolling and then idles, so the newly selected page and its list
     * exist before the caller looks them up.
     */
    private static void tab(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        idle();
    }

    /** The pull gesture's end: SwipeRefreshLayout hands it to the listener the page set. */
    private static SwipeRefreshLayout pull(MainActivity main, int type) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(main, type).findViewById(R.id.refresh);
        // SwipeRefreshLayout offers no getter for its OnRefreshListener, so the private field
        // mListener is read by reflection; calling onRefresh runs exactly what the page does when
        // a real pull ends. If the support library renames the field, getDeclaredField throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Returned so callers can check its visibility and isRefreshing state.
        return refresh;
    }

    @Test
    public void theFourTabsShowTheOwnListsWithoutHiddenArtists() {
        MainActivity main = loggedIn();

        ListView music = list(main, 0);
        // 50 rows make the first page; the paging test grows this same list to 56.
        assertEquals(50, music.getAdapter().getCount());
        Audio first = (Audio) music.getAdapter().getItem(0);
        // The artist line is the duration as mm:ss, a bar and the artist; for example, a duration
        // of 185 s gives 185 / 60 = 3 and 185 % 60 = 5, so "03:05 | " followed by the artist.
        assertEquals(String.format("%02d:%02d | %s", first.getDuration() / 60, first.getDuration() % 60, first.getArtist()),
                String.valueOf(((TextView) row(music, 0).findViewById(R.id.audio_artist)).getText()));
        // Checked over the adapter, not only the visible rows, so no entry anywhere may carry the
        // hidden artist.
        for (int i = 0; i < music.getAdapter().getCount(); i++)
            assertFalse("Coldplay".equals(((Audio) music.getAdapter().getItem(i)).getArtist()));
        tab(main, 1);
        // Switching tabs also sets the toolbar title to that tab's name.
        assertEquals("Видео", String.valueOf(toolbar(main).getTitle()));
        assertEquals(3, list(main, 1).getAdapter().getCount());
        tab(main, 2);
        assertEquals(4, list(main, 2).getAdapter().getCount());
        tab(main, 3);
        assertEquals(3, list(main, 3).getAdapter().getCount());
    }

    @Test
    public void theCachedListComesFirstThenPagingAndRefresh() throws Exception {
        // a list that came with no cache stays shown while it is refreshed
        SwipeRefreshLayout first = pull(loggedIn(), 0);
        assertEquals(View.VISIBLE, first.getVisibility());
        // Waiting for the refresh to end also leaves the fresh page stored for the next activity
        // to read.
        waitFor("the first refresh", () -> !first.isRefreshing());
        // Nothing listens on port 1, so every request from the next activity fails and its 50 rows
        // can only come from the stored list.
        MainApplication.getSharedPreferences().edit().putString("vk_host", "http://127.0.0.1:1").commit();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cached = (ListView) page(offline, 0).findViewById(R.id.listView);
        assertEquals(50, cached.getAdapter().getCount());
        // Later activities load from the server again.
        MainApplication.getSharedPreferences().edit().putString("vk_host", vk.address()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView music = list(main, 0);
        // scrolled to the end until the next page comes: the fresh first page may replace the cached one
        waitFor("the next page", () -> {
            // Selecting and laying out row 49 reaches the end, which asks for the next page; this
            // is repeated on each check because a replaced first page puts the list back to 50
            // rows.
            music.setSelection(49);
            row(music, 49);
            // 56 = the 50 rows of the first page plus 6 from the next.
            return music.getAdapter().getCount() == 56;
        });

        pull(main, 0);
        // A pull drops the extra page, bringing the list back to the first page's 50 rows.
        waitFor("the refresh", () -> music.getAdapter().getCount() == 50);
    }

    @Test
    public void anEmptyListSaysSoAndAnEmptyVideoListAfterTheVkAppsLoginAsksForALogin() {
        Activity login = launch();
        // Request code 100 with RESULT_OK is the VK app's login result; user 1004's music list
        // comes back empty.
        shadowOf(login).callOnActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token-from-the-app").putExtra("user_id", 1004));
        MainActivity main = (MainActivity) follow();

        // An empty list is replaced by the no_data text in the page's textView.
        assertEquals(app.getString(R.string.no_data), ((TextView) page(main, 0).findViewById(R.id.textView)).getText().toString());
        tab(main, 1);
        // After an app-made login, the video tab asks for a login with try_login instead of
        // showing data.
        assertEquals(app.getString(R.string.try_login), ((TextView) page(main, 1).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void searchShowsMatchesHidesHiddenArtistsAndCollapseReturnsToTheLists() {
        MainActivity main = loggedIn();
        MenuItem item = toolbar(main).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);

        // Passing true submits the query; its results replace tab 0's list.
        search.setQuery("Silver Maple", true);
        ListView found = list(main, 0);
        assertEquals(3, found.getAdapter().getCount());
        assertEquals("Silver Maple", ((Audio) found.getAdapter().getItem(0)).getArtist());

        search.setQuery("Coldplay", true);
        // A query for a hidden artist leaves nothing to show, so the page shows no_data.
        assertEquals(app.getString(R.string.no_data), ((TextView) page(main, 0).findViewById(R.id.textView)).getText().toString());

        item.collapseActionView();
        // Collapsing reloads the own list in the background, back to 50 rows.
        waitFor("the own list", () -> list(main, 0).getAdapter().getCount() == 50);
    }

    @Test
    public void aLongPressSelectsAndTheSelectionDownloadsOrIsCancelled() {
        MainActivity main = loggedIn();
        ListView music = list(main, 0);

        // The listener is called directly; each call adds that row's track to the selection.
        music.getOnItemLongClickListener().onItemLongClick(music, row(music, 0), 0, 0);
        music.getOnItemLongClickListener().onItemLongClick(music, row(music, 1), 1, 0);
        // The title counts the selection with the Russian plural forms checked in RulesTest: 2
        // takes "файла".
        assertEquals("Выбрано: 2 файла", String.valueOf(toolbar(main).getTitle()));

        toolbar(main).getMenu().performIdentifierAction(R.id.action_download, 0);
        // Downloading starts one service per selected track in selection order, then ends
        // selection mode and restores the tab title.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(((Audio) music.getAdapter().getItem(0)).getItemId(), first.getStringExtra("itemId"));
        assertEquals(((Audio) music.getAdapter().getItem(1)).getItemId(), second.getStringExtra("itemId"));
        assertEquals("Музыка", String.valueOf(toolbar(main).getTitle()));

        music.getOnItemLongClickListener().onItemLongClick(music, row(music, 0), 0, 0);
        assertEquals("Выбрано: 1 файл", String.valueOf(toolbar(main).getTitle()));
        // Leaving selection mode empties MainApplication.selectedIds and starts no service.
        toolbar(main).getMenu().performIdentifierAction(R.id.action_exit, 0);
        assertTrue(MainApplication.selectedIds.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theFirstRunInvitationShowsOnceAndTheGroupIsJoined() {
        MainActivity main = loggedIn();
        // The ad targeting is stored in the background after login; a stored ads_sex of 2 goes
        // with userSex 1, the same swap RulesTest checks at start.
        waitFor("the ad targeting", () -> MainApplication.getSharedPreferences().getInt("ads_sex", 0) == 2);
        assertEquals(1, MainApplication.userSex);
        assertEquals("12.5.1990", MainApplication.getSharedPreferences().getString("ads_bdate", null));
        // For this user the group join succeeds, so the banner stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.group_banner).getVisibility());

        // Resetting forgets earlier dialogs, so any dialog from the second start would be the
        // latest; there is none because the invitation shows only once.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRefusedGroupJoinShowsTheBannerThatHides() {
        // This password login belongs to a user whose group join the server refuses; the banner
        // becomes visible once that answer arrives.
        MainActivity main = (MainActivity) login("anna@example.com", "odesa2016");
        View banner = main.findViewById(R.id.group_banner);
        waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);

        // hiddenAds hides the banner and stores groupView as false.
        main.findViewById(R.id.hiddenAds).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(MainApplication.getSharedPreferences().getBoolean("groupView", true));
    }

    @Test
    public void exitClearsTheListsAndTheLogin() {
        MainActivity main = loggedIn();

        toolbar(main).getMenu().performIdentifierAction(R.id.exit, 0);

        assertFalse(MainApplication.getSharedPreferences().getBoolean("isLogin", true));
        // The stored music list is named namesList[0] followed by the user id; after exit it is
        // empty for user 1001.
        assertTrue(SQL.getList(SQL.namesList[0] + 1001, 0).isEmpty());
        assertTrue(follow() instanceof LoginActivity);
    }
}
