/*
 * Shows the user's groups in a swipe-to-refresh list, first from a cached copy read through
 * SQL.getList, then from a groups.get request made in loadGroups, which stores the result under
 * the same list name before displaying it. Pull-to-refresh calls loadGroups again. When
 * MainApplication.isAds is set, a banner is built in code and placed into a container that is made
 * visible once an ad loads. An interstitial is also loaded, reloaded after each close, and shown
 * on item taps and back navigation.
 */
package ua.in.neural;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import ua.in.neural.models.User;

public class GroupsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private SwipeRefreshLayout refresh;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView textView;
    InterstitialAd interstitialAd;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated layout uses the chosen theme.
        setTheme(MainApplication.themeRes);
        setContentView(R.layout.activity_groups);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Группы");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                loadGroups();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        textView = (TextView) findViewById(R.id.textView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        refresh.setColorSchemeResources(R.color.white_primary_dark);
        listView.setOnItemClickListener(this);

        // On a fresh layout refreshing is false, so the swipe spinner is started; otherwise the
        // full-screen progress bar replaces the list.
        if (!refresh.isRefreshing()) {
            refresh.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }
        textView.setVisibility(View.GONE);

        // The name namesList[4] and the number 4 match what loadGroups passes to SQL.updateList,
        // so the cached list shown here is the one each load rewrites.
        SQL.getList(SQL.namesList[4], 4, new SQL.OnDataBaseResult() {
            @Override public void onListResult(List<Object> list) {
                // Nulls are removed first, so a cache holding only nulls counts as empty and
                // leaves the spinner running until loadGroups finishes.
                list.removeAll(Collections.singleton(null));
                if (list.size() != 0) {
                    progressBar.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                    listView.setAdapter(new FriendsAdapter(list));
                }
            }
        });

        toolbar.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);
        // Starts the network load right away; its onPostExecute replaces whatever adapter the
        // cache set.
        loadGroups();

        if (MainApplication.isAds) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.group_ads));

            // Requesting a new interstitial after each close keeps one ready for the next showAds
            // call.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });

            requestNewInterstitial();
            // The banner is created in code with the BANNER size and its own unit id, and its
            // container is made visible only from onAdLoaded, after an ad has arrived.
            final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getString(R.string.group_banner));

            mAdView.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            });

            mAdView.loadAd(MainApplication.getAdRequest());
            adLayout.addView(mAdView);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are read as User and their id and name are passed to MainActivity as the user_id
        // and name extras, so the list must hold objects of that type.
        User user = (User) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("user_id", user.id);
        intent.putExtra("name", user.name);
        startActivity(intent);
        showAds();
    }

    @Override public void onBackPressed() {
        // The interstitial, if loaded, is shown before the default back handling finishes the
        // activity.
        showAds();
        super.onBackPressed();
    }

    private void loadGroups() {
        // A new AsyncTask is built on every call because an AsyncTask instance can execute only
        // once, so each refresh runs its own task.
        final AsyncTask<Void, Void, List<Object>> task = new AsyncTask<Void, Void, List<Object>>() {
            @Override protected List<Object> doInBackground(Void... voids) {
                List<Object> list = new ArrayList<>();
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    // extended set to 1 together with fields=members_count requests group objects
                    // carrying a member count rather than bare ids.
                    params.add(new BasicNameValuePair("fields", "members_count"));
                    params.add(new BasicNameValuePair("extended", "1"));
                    // A JSONException, such as a response without these keys, skips the cache
                    // update and leaves list empty, which onPostExecute shows as the no_data text.
                    JSONArray items = VKConnect.api("groups.get", params).getJSONObject("response").getJSONArray("items");
                    list = SQL.updateList(items, SQL.namesList[4], 4);
                } catch (JSONException ignored) {}
                return list;
            }

            @Override protected void onPostExecute(List<Object> list) {
                // Runs on the main thread, so views are changed directly; the spinner and progress
                // bar are cleared in both outcomes.
                refresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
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
        };
        task.execute();
    }

    private void requestNewInterstitial() {
        if (MainApplication.isAds) {
            interstitialAd.loadAd(MainApplication.getAdRequest());
        }
    }

    public void showAds() {
        // isAds is checked first and && short-circuits, so the interstitialAd that stays null when
        // ads are off is never touched.
        if (MainApplication.isAds && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
