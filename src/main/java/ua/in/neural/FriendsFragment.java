/*
 * Shows one friends category in a swipe-to-refresh list. It first fills the list from a cached
 * copy read through SQL.getList, then starts a FriendsLoad that fetches fresh data and calls back
 * into start and finish. The category number arrives as the "type" fragment argument and selects
 * both the cache list name and the request FriendsLoad makes. Pull-to-refresh reuses the same
 * type, so every load for one fragment targets one category.
 */
package ua.in.neural;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class FriendsFragment extends Fragment implements OnVKListener {

    private int type;
    private String search;

    private SwipeRefreshLayout refresh;
    private ListView listView;
    private TextView textView;
    private ProgressBar progressBar;

    /**
     * The type is stored in the arguments Bundle rather than a field, because arguments are kept
     * when the fragment is recreated and onCreate reads it back from there.
     */
    public static FriendsFragment newInstance(int type) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be created through newInstance;
        // search is read only when a "search" key is present and is otherwise null.
        type = getArguments().getInt("type");
        if (getArguments().containsKey("search")) {
            search = getArguments().getString("search");
        } else search = null;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.list_view_layout, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        assert view != null;
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        listView = (ListView) view.findViewById(R.id.listView);
        textView = (TextView) view.findViewById(R.id.textView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        refresh.setColorSchemeResources(R.color.white_primary_dark);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                new FriendsLoad(type, FriendsFragment.this, false, null).execute();
            }
        });

        // The hosting activity must be FriendsActivity or this cast throws ClassCastException;
        // item taps are handled there.
        listView.setOnItemClickListener((FriendsActivity) getActivity());

        // A freshly inflated layout is not refreshing, so the swipe spinner is turned on; if it
        // already is, the full-screen progress bar takes the list's place instead.
        if (!refresh.isRefreshing()) {
            refresh.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }

        textView.setVisibility(View.GONE);

        String listName = "friends_all";
        // These names match the ones FriendsLoad writes with SQL.updateList, so the cache read
        // here is the one each load refreshes; a type outside 0 to 4 keeps friends_all.
        switch (type) {
            case 0: listName = "friends_all"; break;
            case 1: listName = "friends_online"; break;
            case 2: listName = "friends_requests"; break;
            case 3: listName = "friends_suggestions"; break;
            case 4: listName = "friends_follow"; break;
        }

        SQL.getList(listName, 5, new SQL.OnDataBaseResult() {
            @Override public void onListResult(List<Object> list) {
                // Nulls are stripped before the size check, so a cache holding only nulls counts
                // as empty and the loading state is left for the network load to clear.
                list.removeAll(Collections.singleton(null));
                if (list.size() != 0) {
                    progressBar.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                    listView.setAdapter(new FriendsAdapter(list));
                }
            }
        });

        textView.setVisibility(View.GONE);
        // The network result, delivered to finish, sets a new adapter over whatever the cache
        // showed.
        new FriendsLoad(type, FriendsFragment.this, false, null).execute();
    }

    @Override public void start(boolean isAdd) {
        // isAdded guards the callback because the task can finish after the fragment is detached,
        // when getString would throw.
        if (isAdded()) {
            if (!refresh.isRefreshing()) {
                refresh.setRefreshing(true);
            } else if (!isAdd) {
                // Reached only when a refresh is already running and isAdd is false; with isAdd
                // true the current list stays visible during the load.
                progressBar.setVisibility(View.VISIBLE);
                refresh.setVisibility(View.GONE);
            }
            textView.setVisibility(View.GONE);
        }
    }

    @Override public void finish(List<Object> list, boolean isAdd) {
        if (isAdded()) {
            refresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            // An empty result, including the empty list FriendsLoad returns after a JSONException,
            // hides the list and shows the no_data text.
            if (list.size() == 0) {
                refresh.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(getString(R.string.no_data));
            } else {
                textView.setVisibility(View.GONE);
                refresh.setVisibility(View.VISIBLE);
                listView.setAdapter(new FriendsAdapter(list));
            }
        }
    }
}
