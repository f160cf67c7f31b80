/*
 * Shows a list of audio tracks, either popular tracks or recommendations for a user, chosen by the
 * "rec" intent extra. On create it first fills the list from rows cached in the local "list"
 * table, then loadAudio fetches fresh tracks on a background task, rewrites those cached rows in
 * one transaction and replaces the adapter. Taps play the list through MusicPlayer, and long taps
 * toggle a selection kept in the static MainApplication.selectedIds and selectedItems. That
 * selection drives the toolbar title and the download and exit actions. Interstitial and banner
 * ads are set up only when MainApplication.isAds is set.
 */
package ua.in.neural;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Menu;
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
import org.json.JSONObject;

import ua.in.neural.models.Audio;
import ua.in.neural.models.Doc;
import ua.in.neural.models.Photo;
import ua.in.neural.models.Video;

/**
 * Handles its own list clicks and long clicks, and takes the AddANDDeleteAudio result callback
 * used by the popup menu's add or delete action.
 */
public class MediaActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AddANDDeleteAudio.OnADResult {

    private ProgressBar progressBar;
    private ListView listView;
    private TextView textView;

    private String title;
    /**
     * True for recommendations and false for popular tracks; it also picks the cache key "rec" or
     * "top" and the response shape parsed in loadAudio.
     */
    private boolean isRec;

    private Toolbar toolbar;
    private ActionBar bar;
    private SwipeRefreshLayout refresh;
    /**
     * Adapter from the last successful network load; it stays null until then, so clearSelected
     * re-attaches it only once one exists.
     */
    private MainAdapter mainAdapter = null;
    /**
     * User whose recommendations are requested; 0 means no user_id parameter is sent.
     */
    private int userId;

    /**
     * Created only when ads are enabled, so every use is guarded by MainApplication.isAds.
     */
    InterstitialAd interstitialAd;
    private String userName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses the chosen theme.
        setTheme(MainApplication.themeRes);

        if (MainApplication.isAds) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.audio_activity));
            // Loads the next interstitial as soon as one is closed, so showAds usually finds a
            // loaded ad.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });

            requestNewInterstitial();
        }


        userId = 0;

        setContentView(R.layout.activity_groups);

        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listView = (ListView) findViewById(R.id.listView);
        textView = (TextView) findViewById(R.id.textView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        refresh.setColorSchemeResources(R.color.primary_dark);

        // Pulling down reruns the network load; the cached rows are not read again.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAudio();
            }
        });

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);
        setSupportActionBar(toolbar);
        bar = getSupportActionBar();

        Intent intent = getIntent();
        // A missing extra means the popular list.
        isRec = (intent.hasExtra("rec")) ? getIntent().getBooleanExtra("rec", false) : false;
        title = isRec ?
                "Рекомендации" :
                "Популярное";

        if (isRec) {
            userName = intent.hasExtra("name") ? intent.getStringExtra("name") : null;
            userId = intent.hasExtra("user_id") ? intent.getIntExtra("user_id", 0) : 0;
        }

        // A freshly inflated SwipeRefreshLayout is not refreshing, so its spinner is normally
        // shown; the other branch swaps in the full-screen progress bar instead.
        if (!refresh.isRefreshing()) {
            refresh.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }

        textView.setVisibility(View.GONE);

        // Cached rows are shown at once while loadAudio fetches fresh data; the later network
        // result replaces this adapter.
        SQL.getList(isRec ? "rec" : "top", 0, new SQL.OnDataBaseResult() {
            @Override
            public void onListResult(List<Object> items) {

                // Drops null entries so the adapter sees only real objects; a cache that is empty
                // or all null leaves the loading state untouched.
                items.removeAll(Collections.singleton(null));

                if (items.size() != 0) {
                    progressBar.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                    refresh.setRefreshing(false);
                    listView.setAdapter(new MainAdapter(0, items, MediaActivity.this));
                }
            }
        });

        loadAudio();

        if (MainApplication.isAds) {
            // The banner container becomes visible only after an ad has loaded into it.
            final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getString(R.string.audio_activity_banner));
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            });
            mAdView.loadAd(MainApplication.getAdRequest());
            adLayout.addView(mAdView);
        }
    }

    /**
     * Switches the toolbar between normal mode and selection mode by the number of selected ids.
     * It reads items from the inflated menu, so it must run only after onCreateOptionsMenu,
     * because Menu.findItem returns null for items not yet inflated. For example, with 3 selected
     * files the title becomes the selected string, with Help.declOfNum picking one of the three
     * word forms for 3.
     */
    private void titleToolBar() {
        final int size = MainApplication.selectedIds.size();

        final MenuItem action_search = toolbar.getMenu().findItem(R.id.action_search);
        final MenuItem action_settings = toolbar.getMenu().findItem(R.id.action_settings);
        final MenuItem action_download = toolbar.getMenu().findItem(R.id.action_download);
        final MenuItem action_exit = toolbar.getMenu().findItem(R.id.action_exit);

        if (size == 0) {
            bar.setTitle(title);
            // The subtitle is the user's name for recommendations, or null, which shows no
            // subtitle.
            bar.setSubtitle(userName);
            bar.setDisplayHomeAsUpEnabled(true);

            toolbar.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);

            action_exit.setVisible(false);
            action_download.setVisible(false);
        } else {

            bar.setDisplayHomeAsUpEnabled(false);
            bar.setTitle(getString(R.string.selected, Help.declOfNum(size, new String[]{getString(R.string.file1), getString(R.string.file2), getString(R.string.file3)})));
            toolbar.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary_text);

            action_exit.setVisible(true);
            action_download.setVisible(true);
        }

        // Search and settings are never offered on this screen.
        action_settings.setVisible(false);
        action_search.setVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Called here because titleToolBar needs the menu items that were just inflated.
        titleToolBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean output = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_exit:
                clearSelected();
                showAds();
                break;
            case R.id.action_download:
                // download reads the selection, so it has to run before clearSelected empties it.
                download();
                clearSelected();
                showAds();
                break;

            default:
                output = super.onOptionsItemSelected(item);
                break;
        }

        return output;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Audio audio = (Audio) parent.getItemAtPosition(position);
        int size = MainApplication.selectedIds.size();

        if (size == 0) {
            MusicPlayer.play(position, ((MainAdapter)parent.getAdapter()).items);
        } else {
            selectItem(view, audio);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Audio audio = (Audio) parent.getItemAtPosition(position);
        selectItem(view, audio);

        // Returning true consumes the long press so no normal click follows it.
        return true;
    }

    /**
     * Toggles one track in the shared selection, keyed as "audio<ownerId>_<id>" so items with the
     * same id but different owners stay apart: owner 5 and id 12 give "audio5_12". The row's
     * background is painted directly, secondary_text when newly selected and the theme's icon
     * colour when deselected.
     */
    private void selectItem(View view, Audio audio) {

        final String fileID = "audio" + audio.getOwnerId() + "_" + audio.getId();

        boolean isSelected = MainApplication.selectedIds.contains(fileID);

        // isSelected holds the state before toggling, so true here means the row is being
        // deselected.
        view.findViewById(R.id.view).setBackgroundResource(isSelected ? MainApplication.isBlack ? R.color.icons : R.color.white_icons : R.color.secondary_text);

        if (isSelected) {
            MainApplication.selectedIds.remove(fileID);
            // Both collections are kept in step, because download looks up items in selectedItems
            // by the ids in selectedIds.
            MainApplication.selectedItems.remove(fileID);
        } else {
            MainApplication.selectedIds.add(fileID);
            MainApplication.selectedItems.put(fileID, audio);
        }

        titleToolBar();
        // An interstitial may appear on any selection change, if one is loaded.
        showAds();
    }

    @Override
    public void onBackPressed() {
        // The interstitial, if loaded, shows before the activity finishes.
        showAds();
        super.onBackPressed();
    }

    /**
     * Empties the shared selection and restores the normal toolbar. Re-attaching the adapter makes
     * the ListView discard its current row views and rebuild them from the adapter.
     */
    private void clearSelected() {
        MainApplication.selectedIds.clear();
        MainApplication.selectedItems.clear();
        titleToolBar();

        if (mainAdapter != null) listView.setAdapter(mainAdapter);
    }

    /**
     * Fetches the list in the background and replaces the cached rows for the same list name
     * inside one transaction. Only tracks that pass HideArtists.isCheck and were actually stored
     * are returned. On a JSON error the items collected so far are returned, and the transaction
     * ends without being marked successful, which rolls back the delete and the inserts.
     */
    private void loadAudio() {

        (new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                List<Object> items = new ArrayList<>();
                try {
                    List<NameValuePair> vkParams = new ArrayList<>();

                    if (isRec) {

                        // A userId of 0 leaves user_id out of the request.
                        if (userId != 0) {
                            vkParams.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
                        }
                        vkParams.add(new BasicNameValuePair("shuffle", "1"));
                    }

                    JSONObject vk = VKConnect.api(isRec ? "audio.getRecommendations" : "audio.getPopular", vkParams);

                    JSONArray vkItems;

                    // The two methods answer in different shapes: popular tracks come as an array
                    // directly under "response", and recommendations as an object whose "items"
                    // holds the array.
                    if (!isRec) {
                        vkItems = vk.getJSONArray("response");
                    } else {
                        vkItems = vk.getJSONObject("response").getJSONArray("items");
                    }

                    SQLiteDatabase sql = SQL.newInstance().getWritableDatabase();
                    sql.beginTransaction();
                    // Clears only this screen's list name, so the other list's cached rows
                    // survive.
                    sql.delete("list", "list_name = ?", new String[]{isRec ? "rec" : "top"});

                    boolean isInsert = true;
                    try {
                        for (int i = 0; i < vkItems.length(); i++) {
                            vk = vkItems.getJSONObject(i);
                            String artist = vk.getString("artist");

                            if (!HideArtists.isCheck(artist)) {
                                ContentValues cv = new ContentValues();
                                cv.put("list_name", isRec ? "rec" : "top");
                                cv.put("data", vk.toString());

                                // insert returns -1 on failure, and replace is then tried; the
                                // track is shown only if one of them stored it.
                                isInsert = sql.insert("list", null, cv) != -1;
                                if (!isInsert) {
                                    isInsert = sql.replace("list", null, cv) != -1;
                                }

                                if (isInsert) {
                                    items.add(Audio.newInstance(vk.toString()));
                                }
                            }

                        }

                        sql.setTransactionSuccessful();
                    } finally {
                        sql.endTransaction();
                    }
                    sql.close();

                } catch (JSONException ignored) {
                }
                return items;
            }

            protected void onPostExecute(List<Object> items) {
                // Runs on the UI thread and ends both loading indicators, whichever one onCreate
                // showed.
                refresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);

                // An empty result, including a JSON error before any track, hides the list and
                // shows the no-data text, even if cached rows were on screen.
                if (items.size() == 0) {
                    refresh.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);

                    textView.setText(getString(R.string.no_data));
                } else {
                    textView.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);

                    // Kept in mainAdapter so clearSelected can re-attach it.
                    mainAdapter = new MainAdapter(0, items, MediaActivity.this);

                    listView.setAdapter(mainAdapter);
                }
            }
        }).execute();
    }

    /**
     * Starts one DownloadService request per selected item, in selection order. The "type" extra
     * tells the kinds apart: none for audio, 1 for video, 2 for photo and 3 for document. Photos
     * also carry their url and get a name built like the selection key, for example "photo5_12".
     */
    private void download() {
        final int count = MainApplication.selectedIds.size();

        if (count == 0) return;

        for (int i = 0; i < count; i++) {
            Intent intent = new Intent(this, DownloadService.class);
            Object item = MainApplication.selectedItems.get(MainApplication.selectedIds.get(i));
            if (item instanceof Audio) {
                Audio audio = (Audio) item;
                intent.putExtra("name", audio.getTitle());
                intent.putExtra("id", audio.getId());
                intent.putExtra("owner_id", audio.getOwnerId());
            } else if (item instanceof Video) {
                Video video = (Video)item;
                intent.putExtra("name", video.getTitle());
                intent.putExtra("id", video.getId());
                intent.putExtra("owner_id", video.getOwnerId());
                intent.putExtra("video_size", 0);
                intent.putExtra("type", 1);
            } else if (item instanceof Photo) {
                Photo photo = (Photo)item;
                intent.putExtra("name", "photo" + photo.getOwnerId() + "_" + photo.getId());
                intent.putExtra("id", photo.getId());
                intent.putExtra("url", photo.getPhoto());
                intent.putExtra("type", 2);
                intent.putExtra("owner_id", photo.getOwnerId());
            } else if (item instanceof Doc) {
                Doc doc = (Doc)item;
                intent.putExtra("name", doc.getTitle());
                intent.putExtra("id", doc.getId());
                intent.putExtra("type", 3);
                intent.putExtra("owner_id", doc.getOwnerId());
            }
            startService(intent);
        }
    }

    /**
     * Call only when ads are enabled, because interstitialAd is null otherwise.
     */
    private void requestNewInterstitial() {
        interstitialAd.loadAd(MainApplication.getAdRequest());
    }

    public void showAds() {
        if (MainApplication.isAds) {
            // Nothing is shown while no ad has loaded; the close listener loads the next one after
            // each show.
            if (interstitialAd.isLoaded()) interstitialAd.show();
        }
    }

    /**
     * Builds a popup menu for an item; only type 0, audio, has entries. Menu item ids 1 to 3 map
     * to copying the artist, adding or deleting, and downloading. Whether option 2 adds or deletes
     * depends on whether the track's owner is the logged-in user, and the same test is passed to
     * AddANDDeleteAudio so the label and the action agree.
     */
    public void openPopupMenu(final int type, final Object item, View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);

        Menu menu = popupMenu.getMenu();

        switch (type) {
            case 0:
                final Audio audio = (Audio) item;

                // Html.fromHtml renders the artist name in bold inside the label.
                menu.add(0, 1, 0, Html.fromHtml("Скопировать <b>" + audio.getArtist() + "</b>"));
                menu.add(0, 2, 0, (audio.getOwnerId() == MainApplication.userId ? "Удалить" : "Добавить себе"));
                menu.add(0, 3, 0, "Скачать");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(audio.getArtist());
                                Help.message(R.string.copy);
                                break;
                            case 2:
                                new AddANDDeleteAudio(MediaActivity.this, audio.getOwnerId() == MainApplication.userId).execute(type, audio);
                                break;
                            case 3:
                                // Uses the same extras as an audio entry in download(), with no
                                // type.
                                final Intent intent = new Intent(MediaActivity.this, DownloadService.class);
                                intent.putExtra("name", audio.getTitle());
                                intent.putExtra("id", audio.getId());
                                intent.putExtra("owner_id", audio.getOwnerId());
                                startService(intent);
                                break;
                        }
                        return true;
                    }
                });
                break;
        }

        popupMenu.show();
    }

    @Override
    public void onADResult() {

    }
}
