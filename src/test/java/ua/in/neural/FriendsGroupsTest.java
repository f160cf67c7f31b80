/*
 * Checks the friends and groups screens that MainActivity's toolbar menu opens. Each of the five
 * friends tabs fills from the server with the expected names in order. Tapping a friend or a group
 * opens a new MainActivity that shows that owner's music.
 */
package ua.in.neural;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ua.in.neural.models.Audio;
import ua.in.neural.models.User;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FriendsGroupsTest extends AppRun {

    /**
     * Runs the toolbar action and builds the activity it asked to start.
     */
    private Activity open(MainActivity main, int menuItem) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem, 0);
        return follow();
    }

    /**
     * Rows are laid out one by one through AppRun.row, so the names come from the shown views
     * rather than from the adapter's data.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** The list of a friends tab, once FriendsLoad has filled it. */
    private static ListView friends(Activity screen, int type) {
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(type, false);
        final ListView[] list = new ListView[1];
        // A tab is ready only when its fragment for this type has a view, a hidden progress bar
        // and an adapter set; a tab with no friends still passes with an empty list.
        waitFor("friends tab " + type, () -> {
            for (Fragment fragment : ((FriendsActivity) screen).getSupportFragmentManager().getFragments())
                if (fragment instanceof FriendsFragment && fragment.getArguments().getInt("type") == type
                        && fragment.getView() != null
                        && fragment.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
                        && ((ListView) fragment.getView().findViewById(R.id.listView)).getAdapter() != null)
                    list[0] = (ListView) fragment.getView().findViewById(R.id.listView);
            return list[0] != null;
        });
        return list[0];
    }

    @Test
    public void theFiveFriendsTabsFillAndAFriendOpensWithHisMusic() {
        Activity screen = open(loggedIn(), R.id.open_friends);

        // Tabs 0 to 4 each come from their own request, so one person can appear in two tabs, as
        // the second name here does in tab 1.
        assertEquals(List.of("Ольга Смирнова", "Сергей Коваленко", "Анна Шевченко"), names(friends(screen, 0)));
        assertEquals(List.of("Сергей Коваленко"), names(friends(screen, 1)));
        assertEquals(List.of("Мария Ткаченко"), names(friends(screen, 2)));
        assertEquals(List.of("Дмитрий Бондаренко"), names(friends(screen, 3)));
        ListView follow = friends(screen, 4);
        assertEquals(List.of("Андрей Мельник"), names(follow));

        ListView all = friends(screen, 0);
        // The second row of the first tab is clicked with its own User id as the item id.
        all.performItemClick(row(all, 1), 1, all.getAdapter().getItemId(1));
        MainActivity friend = (MainActivity) follow();
        // The opened screen names the friend in the toolbar subtitle.
        assertEquals("Сергей Коваленко", String.valueOf(((Toolbar) friend.findViewById(R.id.toolbar)).getSubtitle()));
        ListView music = list(friend, 0);
        assertEquals(5, music.getAdapter().getCount());
        // The friend's tracks carry the friend's owner id, 1003, not the logged-in user's.
        assertEquals(1003, ((Audio) music.getAdapter().getItem(0)).getOwnerId());
    }

    @Test
    public void theGroupsListAndAGroupOpensWithItsMusic() {
        Activity screen = open(loggedIn(), R.id.open_groups);
        ListView groups = list(screen);
        // the first start joined the app's group
        assertEquals(List.of("Neural: музыка и видео", "Рок-клуб Подол"), names(groups));
        // The group's id is negative, as VK uses for communities.
        assertEquals(-55501, ((User) groups.getAdapter().getItem(1)).id);

        // Here the item id passed is 0, so the screen that opens cannot rely on it.
        groups.performItemClick(row(groups, 1), 1, 0);
        MainActivity group = (MainActivity) follow();
        ListView music = list(group, 0);
        // Four tracks are shown, and the first is the group's, not the user's.
        assertEquals(4, music.getAdapter().getCount());
        assertEquals("Гаражный Сезон", ((Audio) music.getAdapter().getItem(0)).getArtist());
    }
}
