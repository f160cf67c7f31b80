/*
 * Shows one list of items of a numeric type in a ListView, with pull-to-refresh and paging in
 * steps of 25. onActivityCreated first shows any cached list from SQL.getList, then starts a
 * VKLoad at offset 0. Scrolling to the end starts further VKLoads with the append flag set, and
 * pulling to refresh starts again at offset 0. The OnVKListener callbacks start and finish switch
 * between progress bar, list and message text, and keep offset and isLoading in step, since those
 * two gate paging. onCreate reads the arguments set by a newInstance factory, so one of those
 * factories must build the fragment.
 */
package ua.in.neural;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PagerFragment extends Fragment implements OnVKListener {

    private MainAdapter mainAdapter;
    private SwipeRefreshLayout refresh;
    private ListView listView;
    /**
     * True while a load runs. It also stays true after an append returns fewer than 25 items,
     * which stops onScroll from paging further until a full load's finish clears it.
     */
    private boolean isLoading;
    private ProgressBar progressBar;
    private TextView textView;
    /**
     * Starts as the cached list read in onActivityCreated and is replaced by each full
     * (non-append) result.
     */
    private List<Object> items;
    private int type, userId;
    /**
     * Offset passed to the next VKLoad. Each finish outside the login-message case adds 25, so
     * after a first page it is 25 and the next scroll load asks for items from 25 on.
     */
    private int offset = 0;
    private String search;

    /**
     * Arguments carry the list type and user id. With no "search" key, onCreate sets search to
     * null, which selects the cached, non-search path in onActivityCreated.
     */
    public static PagerFragment newInstance(int type, int userId) {
        PagerFragment pagerFragment = new PagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("user_id", userId);
        pagerFragment.setArguments(bundle);
        Log.e("updadeFragment", "return main");
        return pagerFragment;
    }

    /**
     * Same as the other factory plus a search string. A non-null search skips the cache, and with
     * type 3 it skips loading altogether.
     */
    public static PagerFragment newInstance(int type, String search, int userId) {
        PagerFragment pagerFragment = new PagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("search", search);
        bundle.putInt("user_id", userId);
        pagerFragment.setArguments(bundle);
        Log.e("updadeFragment", "return search");
        return pagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by a newInstance factory; without them getArguments() returns
        // null here.
        type = getArguments().getInt("type");
        userId = getArguments().getInt("user_id");

        if (getArguments().containsKey("search")) {
            search = getArguments().getString("search");
        } else {
            search = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.list_view_layout, container, false);
        // The mainLogin view's background depends on MainApplication.isBlack: the icons colour
        // resource when it is set, white otherwise.
        if (MainApplication.isBlack) {
            view.findViewById(R.id.mainLogin).setBackgroundColor(getResources().getColor(R.color.icons));
        } else {
            view.findViewById(R.id.mainLogin).setBackgroundColor(Color.parseColor("#ffffff"));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the paging state so each new view starts from offset 0 with no adapter and no
        // loading in progress.
        offset = 0;
        isLoading = false;
        mainAdapter = null;
        items = new ArrayList<>();

        View startFrame = getView();
        assert startFrame != null;
        refresh = (SwipeRefreshLayout) startFrame.findViewById(R.id.refresh);
        listView = (ListView) startFrame.findViewById(R.id.listView);
        textView = (TextView) startFrame.findViewById(R.id.textView);
        progressBar = (ProgressBar) startFrame.findViewById(R.id.progressBar);
        textView.setVisibility(View.GONE);

        if (search == null) {
            // The cache key is the type's name followed by the user id; for example, type 0 and
            // user 5 give all_audio5.
            String listName = SQL.namesList[type] + userId;
            items = SQL.getList(listName, type);
            items.removeAll(Collections.singleton(null));
            // An empty cache shows the progress bar in place of the list until finish() delivers a
            // result.
            if (items.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
                refresh.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                refresh.setVisibility(View.VISIBLE);
                mainAdapter = new MainAdapter(type, items, getActivity());
                listView.setAdapter(mainAdapter);
            }
        } else {
            // Search results are never read from the cache, so the progress bar shows until a
            // result arrives.
            progressBar.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }

        // A search with type 3 starts no load and only makes textView visible as it is.
        if (search != null && type == 3) {
            progressBar.setVisibility(View.GONE);
            refresh.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        } else {
            new VKLoad(type, PagerFragment.this, false, search, userId).execute(offset);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Paging starts only once at least 25 rows exist and the last row is visible. For
                // example, 25 rows with first visible 18 and 7 visible give 18 + 7 == 25, which
                // starts a load at the current offset. isLoading is set first so repeated scroll
                // events don't start a second load.
                if (25 <= totalItemCount) {
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && !isLoading) {
                        isLoading = true;
                        new VKLoad(type, PagerFragment.this, true, search, userId).execute(offset);
                    }
                }
            }
        });

        refresh.setColorSchemeResources(R.color.white_primary_dark);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from the first page, and the result replaces the list because
                // the append flag is false.
                offset = 0;
                new VKLoad(type, PagerFragment.this, false, search, userId).execute(offset);
            }
        });

        // The host activity must be a MainActivity, or these casts throw ClassCastException.
        listView.setOnItemClickListener((MainActivity) getActivity());
        listView.setOnItemLongClickListener((MainActivity) getActivity());
    }

    @Override
    public void start(boolean isAdd) {
        // isAdded() skips all view work when the fragment is not attached to an activity.
        if (isAdded()) {
            isLoading = true;
            if (!refresh.isRefreshing()) {
                refresh.setRefreshing(true);
            }
            textView.setVisibility(View.GONE);
            // Appends keep the current list visible. A full load shows the progress bar only when
            // items has nothing to show yet.
            if (!isAdd) {
                if (items.size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void finish(List<Object> result, boolean isAdd) {
        if (isAdded()) {
            refresh.setRefreshing(false);
            isLoading = false;
            // For type 1, an empty result while MainApplication.intentLogin is set shows the
            // try_login message instead of the list, and offset is not advanced.
            if (type == 1 && result.size() == 0 && MainApplication.intentLogin) {
                progressBar.setVisibility(View.GONE);
                textView.setText(getString(R.string.try_login));
                textView.setVisibility(View.VISIBLE);
                refresh.setVisibility(View.GONE);
            } else {
                offset += 25;
                if (isAdd && mainAdapter != null) {
                    mainAdapter.addItems(result);
                    // A page shorter than 25 is taken as the end of the list: isLoading stays
                    // true, so onScroll starts no more appends.
                    if (25 > result.size()) {
                        isLoading = true;
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    // start() of the next full load reads items to keep the list shown
                    items = result;
                    // An empty full result hides the list and shows the no_data text.
                    if (result.size() == 0) {
                        refresh.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(getString(R.string.no_data));
                    } else {
                        textView.setVisibility(View.GONE);
                        refresh.setVisibility(View.VISIBLE);
                        mainAdapter = new MainAdapter(type, result, getActivity());
                        listView.setAdapter(mainAdapter);
                    }
                }
            }
        }
    }
}
