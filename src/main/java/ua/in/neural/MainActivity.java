/*
 * Hosts the main screen: a tabbed pager of music, video, photo and document lists for the
 * signed-in user or for another user passed in the intent, with a bottom mini-player, search, a
 * multi-select mode for bulk downloads, ads and analytics. onCreate applies the theme and layout,
 * then checkLogin either runs init or sends the user to LoginActivity. Taps either open or play an
 * item, or, once anything is selected, toggle it in the shared MainApplication.selectedIds and
 * selectedItems. titleToolBar redraws the toolbar from that selection and from selectedPager.
 * Downloads go to DownloadService intents, or through getLink and then downloadFile, two chained
 * AsyncTasks.
 */
package ua.in.neural;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ua.in.neural.models.Audio;
import ua.in.neural.models.Doc;
import ua.in.neural.models.Photo;
import ua.in.neural.models.Video;

/**
 * Acts as its own listener for the group banner, the hidden-ads view, list taps and long taps,
 * MusicPlayer callbacks and audio add/delete results. List items arrive as Object and are cast by
 * selectedPager, so each tab's list must hold the matching model type.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        MusicPlayer.OnMusicPlayer, AddANDDeleteAudio.OnADResult {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private ActionBar bar;
    private TabLayout tabLayout;
    private SearchView search;
    private PagerAdapter pagerAdapter;
    /**
     * Index of the visible tab: 0 music, 1 video, 2 photo, 3 documents. selectItem, itemAlert,
     * onItemClick and titleToolBar all branch on it, and it is restored after every adapter reset.
     */
    private int selectedPager;
    /**
     * Tab titles indexed by selectedPager, so their order has to follow the 0–3 tab order the
     * casts above rely on.
     */
    private String[] titles;
    private LinearLayout bottomPlayer;

    private TextView musicArtist, musicTitle;
    private ImageView musicButton;
    private ProgressBar musicProgress;
    /**
     * Owner whose media is listed; it equals MainApplication.userId when the user views their own
     * lists, and it decides whether recommendation menu items appear.
     */
    private int userId;
    /**
     * Name shown as the toolbar subtitle and forwarded to MediaActivity for recommendations; it
     * stays null when the intent has no "name" extra.
     */
    private String userName = null;
    /**
     * Stays null when ads are off, so every use goes through MainApplication.isAds first.
     */
    InterstitialAd interstitialAd;

    /**
     * Set only at the end of init, so it is null for a user who is not logged in; onBackPressed
     * checks it.
     */
    private Tracker mTracker = null;

    /**
     * Wires every view, the ad units, the pager and the tabs, starts a background account check
     * and logs the screen view. The order matters: the toolbar must become the support action bar
     * before getSupportActionBar is read, and titles must exist before any page change calls
     * titleToolBar.
     */
    public void init() {

        bottomPlayer = (LinearLayout) findViewById(R.id.bottomPlayer);
        musicArtist = (TextView) findViewById(R.id.musicArtist);
        musicTitle = (TextView) findViewById(R.id.musicTitle);
        musicButton = (ImageView) findViewById(R.id.musicButton);
        musicProgress = (ProgressBar) findViewById(R.id.musicProgress);

        // Tapping the mini-player bar opens the full PlayerActivity.
        bottomPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainApplication.context, PlayerActivity.class);
                intent.setAction("ua.in.neural");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Toggles playback only; the icon is changed later, when MusicPlayer reports back through
        // onPP or onUpdate.
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MusicPlayer.isPlay()) {
                    MusicPlayer.pause();
                } else {
                    MusicPlayer.play();
                }
            }
        });

        if (MainApplication.isAds) {

            // The banner stays hidden until an ad has actually loaded, so an empty ad slot never
            // takes up space.
            final AdView mAdView = (AdView) findViewById(R.id.adView);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });

            mAdView.loadAd(MainApplication.getAdRequest());

            // The interstitial is created only when ads are on, and every later use of
            // interstitialAd is guarded by the same flag.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.download_click_activity));

            // Loads a fresh interstitial each time one is closed, so the next showAds call has one
            // ready.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });

            requestNewInterstitial();

            // showAds shows only an interstitial that has already loaded, so this call shows
            // nothing if the request just made has not finished.
            if (getIntent().hasExtra("ads")) {
                showAds();
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        // The dark theme uses primary and the light theme white_primary; titleToolBar applies the
        // same pair whenever the selection is empty.
        toolbar.setBackgroundColor(getResources().getColor(MainApplication.isBlack ? R.color.primary : R.color.white_primary));

        this.setSupportActionBar(toolbar);

        bar = getSupportActionBar();

        viewPager = (ViewPager) findViewById(R.id.pager);

        Intent intent = getIntent();

        // With no "user_id" extra the screen shows the signed-in user's own media.
        userId = intent.hasExtra("user_id") ? intent.getIntExtra("user_id", MainApplication.userId) : MainApplication.userId;

        // The up arrow appears only when viewing someone else's media; tapping it reaches
        // onBackPressed through the android.R.id.home case.
        if (userId != MainApplication.userId) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        if (intent.hasExtra("name")) {
            userName = intent.getStringExtra("name");
            bar.setSubtitle(userName);
        }

        // The adapter is built for userId, so every tab lists that owner's media.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), userId);

        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(getResources().getColor(MainApplication.isBlack ? R.color.primary : R.color.white_primary));

        // Matches the pager's first page; the page-change listener keeps it current after that.
        selectedPager = 0;

        titles = new String[]{getString(R.string.title_music),
                getString(R.string.title_video),
                getString(R.string.title_photo),
                getString(R.string.title_doc),};

        // Sets the starting title directly, because the page-change listener fires only when the
        // page changes.
        bar.setTitle(titles[0]);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Updates selectedPager before titleToolBar, because the title and the
                // recommendation items are chosen from it.
                selectedPager = position;
                titleToolBar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Tapping the hidden-ads view dismisses the group banner permanently through onClick.
        findViewById(R.id.hiddenAds).setOnClickListener(this);

        // Registers this activity for player callbacks; onPause clears the registration and
        // onResume restores it.
        MusicPlayer.connect(this);

        // Runs the network calls off the UI thread; the only UI change it makes, the group banner,
        // is posted back through showGroupBanner.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole check is skipped for this one fixed account id.
                if (MainApplication.userId != 317383410) {
                    try {
                        // Which group is checked and joined depends on the active theme.
                        final int groupId = MainApplication.isBlack ? 102780578 : 101626239;
                        // Packs two API calls into one request for the VK "execute" method: it
                        // records a visit, then returns whether the user is a member of groupId
                        // and the user's sex and bdate fields. The script is URL-encoded as the
                        // "code" form parameter.
                        final String params = "code=" + URLEncoder.encode("" +
                                "API.stats.trackVisitor();" +
                                "return {" +
                                "\"isGroup\":API.groups.isMember({\"group_id\":" + groupId + "})," +
                                "\"i\":API.users.get({\"fields\":\"sex,bdate\"})[0]" +
                                "};", "UTF-8");
                        JSONObject response = VKConnect.api("execute", params);

                        if (response != null && response.has("response")) {

                            // isGroup 0 means not a member. The code then tries to join, and it
                            // shows the banner if the join returns nothing, returns an error, or
                            // returns response 0.
                            int groupCode = response.getJSONObject("response").getInt("isGroup");

                            /**
                             * Проверяем подписку на группу
                             */
                            if (groupCode == 0) {
                                JSONObject group = VKConnect.api("groups.join", "group_id=" + groupId);
                                if (group == null) {
                                    showGroupBanner();
                                } else {
                                    if (group.has("error")) {
                                        showGroupBanner();
                                    } else if (group.has("response")) {
                                        if (group.getInt("response") == 0) {
                                            showGroupBanner();
                                        }
                                    }
                                }
                            }

                            /**
                             * Возраст и пол пользователя для таргетинга реклами
                             */
                            JSONObject user = response.getJSONObject("response").getJSONObject("i");

                            // Maps the API's sex code to the ad-targeting convention: 1 becomes 2,
                            // 2 becomes 1. A 0 or a missing field leaves MainApplication.userSex
                            // unchanged.
                            int sex = user.has("sex") ? user.getInt("sex") : 0;

                            if (sex != 0)
                                MainApplication.userSex = sex == 1 ? 2 : 1;

                            String bDate = user.has("bdate") ? user.getString("bdate") : "";

                            // bdate may omit the year, for example "5.3" instead of "5.3.1990", so
                            // only three parts produce a date. For "5.3.1990" that gives year
                            // 1990, month index 2 and day 5.
                            String[] splitBdate = bDate.split("\\.");

                            if (splitBdate.length > 2) {
                                // GregorianCalendar months are zero-based
                                MainApplication.userBdate = new GregorianCalendar(Integer.valueOf(splitBdate[2]),
                                        Integer.valueOf(splitBdate[1]) - 1,
                                        Integer.valueOf(splitBdate[0])).getTime();
                            }
                            // The raw strings are saved even when they are empty or 0, overwriting
                            // any earlier stored values.
                            MainApplication.getSharedPreferences().edit()
                                    .putString("ads_bdate", bDate)
                                    .putInt("ads_sex", sex)
                                    .apply();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e("errorResponseVK", String.valueOf(e));
                    } catch (IllegalArgumentException e) {
                        Log.e("errorResponseVK", String.valueOf(e));
                    } catch (Exception e) {
                        Log.e("errorResponseVK", String.valueOf(e));
                    }
                }
            }
        }).start();

        MainApplication application = (MainApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The preference defaults to true, so the dialog appears on the first run only; the flag
        // is cleared before the dialog is shown.
        if (MainApplication.getSharedPreferences().getBoolean("isFriendsAds", true)) {

            MainApplication.getSharedPreferences().edit().putBoolean("isFriendsAds", false).apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Привет! :)")
                    .setMessage("Расскажи своим друзям об этом приложении. " +
                            "Так Вы нам очень поможете. " +
                            "Чем больше человек знают об этом приложении, тем лучше оно становится! " +
                            "Спасибо ;) ");

            builder.setPositiveButton("Хорошо", null);

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Called from the background thread in init, so the view work is posted to the UI thread; taps
     * on the banner go to onClick.
     */
    public void showGroupBanner() {
        Help.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                View groupBanner = findViewById(R.id.group_banner);

                groupBanner.setVisibility(View.VISIBLE);
                groupBanner.setOnClickListener(MainActivity.this);
            }
        });
    }

    /**
     * Starts one DownloadService request per selected item, in selection order, looking each item
     * up by its key in selectedItems. Photo and Doc intents set type 2 and 3, Video sets type 1
     * with video_size 0, which is the index selectSizes sends for its first choice, and Audio
     * intents carry no type extra.
     */
    private void download() {
        int size = MainApplication.selectedIds.size();

        if (size != 0) {
            for (int i = 0; i < size; i++) {
                Intent intent = new Intent(this, DownloadService.class);
                Object item = MainApplication.selectedItems.get(MainApplication.selectedIds.get(i));

                if (item instanceof Audio) {
                    Audio audio = (Audio) item;
                    intent.putExtra("name", audio.getTitle());
                    intent.putExtra("id", audio.getId());
                    intent.putExtra("itemId", audio.getItemId());
                    intent.putExtra("owner_id", audio.getOwnerId());
                } else if (item instanceof Video) {
                    Video video = (Video) item;
                    intent.putExtra("name", video.getTitle());
                    intent.putExtra("id", video.getId());
                    intent.putExtra("itemId", video.getItemId());
                    intent.putExtra("owner_id", video.getOwnerId());
                    intent.putExtra("video_size", 0);
                    intent.putExtra("type", 1);
                } else if (item instanceof Photo) {
                    Photo photo = (Photo) item;
                    intent.putExtra("itemId", photo.getItemId());
                    // A photo has no title, so its file name is built from the owner and photo
                    // ids, for example "photo12_34".
                    intent.putExtra("name", "photo" + photo.getOwnerId() + "_" + photo.getId());
                    intent.putExtra("id", photo.getId());
                    intent.putExtra("url", photo.getPhoto());
                    intent.putExtra("type", 2);
                    intent.putExtra("owner_id", photo.getOwnerId());
                } else if (item instanceof Doc) {
                    Doc doc = (Doc) item;
                    intent.putExtra("name", doc.getTitle());
                    intent.putExtra("id", doc.getId());
                    intent.putExtra("type", 3);
                    intent.putExtra("itemId", doc.getItemId());
                    intent.putExtra("owner_id", doc.getOwnerId());
                }
                startService(intent);
            }
        }
    }

    /**
     * init runs only for a logged-in user; otherwise this activity hands over to LoginActivity and
     * finishes, so nothing in init runs.
     */
    public void checkLogin() {
        if (MainApplication.isLogin())
            init();
        else {
            Intent mainIntent = new Intent(this, LoginActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(MainApplication.themeRes);
        setContentView(R.layout.activity_main);
        // init() runs only for a logged-in user. Otherwise the views and fields set there stay
        // null and LoginActivity is started in place of this screen.
        checkLogin();
    }

    /**
     * mTracker is set at the end of init, so the event and the finish happen only after init has
     * run.
     */
    @Override
    public void onBackPressed() {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("MainActivityEvent")
                    .setAction("onBackPressed")
                    .build());

            finish();
        }
    }

    /**
     * Sets up search on the action bar menu. Submitting a query reloads every tab with that query;
     * collapsing the search view clears it. Both reload the pager and then return to the current
     * tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
        search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Queries that HideArtists.isCheck accepts are logged under a separate analytics
                // action; the search itself goes ahead either way.
                if (HideArtists.isCheck(query)) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("MainActivityEvent")
                            .setAction("BlockArtists")
                            .build());
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("MainActivityEvent")
                            .setAction("SearchView.onQueryTextSubmit")
                            .build());
                }

                // Resetting the same adapter rebuilds the pages with the new query, and
                // setCurrentItem then returns the user to the tab they were on, without animation.
                pagerAdapter.setSearch(query);
                viewPager.setAdapter(pagerAdapter);

                viewPager.setCurrentItem(selectedPager, false);
                showAds();
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true consumes each keystroke, so the lists change only on submit.
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MainActivityEvent")
                        .setAction("SearchView.OnCloseListener")
                        .build());

                // A null query returns every tab to the unfiltered lists.
                pagerAdapter.setSearch(null);
                viewPager.setAdapter(pagerAdapter);

                viewPager.setCurrentItem(selectedPager, false);
                showAds();
                return true;
            }
        });

        // Sets the starting visibility of the menu items now that the menu exists.
        titleToolBar();

        return true;
    }

    /**
     * Every case listed in the switch reports the item as handled. Most navigation actions also
     * offer an interstitial through showAds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.open_friends:
                startActivity(new Intent(this, FriendsActivity.class));
                showAds();
                break;
            case R.id.open_groups:
                startActivity(new Intent(this, GroupsActivity.class));
                showAds();
                break;
            case R.id.open_rec:
            case R.id.open_popular:
                Intent intent = new Intent(this, MediaActivity.class);
                // The "rec" flag tells MediaActivity which of the two items opened it.
                intent.putExtra("rec", item.getItemId() == R.id.open_rec);
                // The other user's id and name go along only for recommendations while viewing
                // someone else's media. For example, with userId 55 and a signed-in id of 10,
                // open_rec sends user_id 55, while open_popular sends no user_id.
                if (userId > 0 && MainApplication.userId != userId && item.getItemId() == R.id.open_rec) {
                    intent.putExtra("user_id", userId);
                    if (userName != null)
                        intent.putExtra("name", userName);
                }
                startActivity(intent);
                showAds();
                break;
            case R.id.open_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MainActivityEvent")
                        .setAction("open_settings")
                        .build());
                showAds();
                break;
            case R.id.exit:
                // Signing out empties the "list" table, clears the isLogin flag and opens the
                // login screen.
                SQLiteDatabase sql = SQL.newInstance().getWritableDatabase();
                sql.delete("list", null, null);
                sql.close();
                MainApplication.getSharedPreferences().edit().putBoolean("isLogin", false).apply();

                startActivity(new Intent(this, LoginActivity.class));

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MainActivityEvent")
                        .setAction("exit")
                        .build());

                showAds();
                break;
            // Leaves selection mode without downloading anything.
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
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Empties both selection collections together, so keys and items stay paired. Then it restores
     * the normal toolbar and rebuilds the pages so no row keeps its highlight.
     */
    private void clearSelected() {
        MainApplication.selectedIds.clear();
        MainApplication.selectedItems.clear();
        titleToolBar();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedPager, false);
    }

    /**
     * Labels the choices by position in the size list: index 0 is "240" and so on up to index 4,
     * "1080". Entries past the fifth get no label and cannot be chosen. The tapped index is sent
     * as video_size, so with three sizes a tap on "480" sends video_size 2.
     */
    public void selectSizes(final Video video) {
        final List<String> sizes = video.getSizes();

        final List<String> titles = new ArrayList<>();

        for (int i = 0; i < sizes.size(); i++) {
            switch (i) {
                case 0:
                    titles.add("240");
                    break;
                case 1:
                    titles.add("360");
                    break;
                case 2:
                    titles.add("480");
                    break;
                case 3:
                    titles.add("720");
                    break;
                case 4:
                    titles.add("1080");
                    break;
                default:
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.size));
        builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SelectVideoSize")
                        .setAction(titles.get(which))
                        .build());

                Intent dIntent = new Intent(MainActivity.this, DownloadService.class);
                dIntent.putExtra("name", video.getTitle());
                dIntent.putExtra("id", video.getId());
                dIntent.putExtra("owner_id", video.getOwnerId());
                dIntent.putExtra("video_size", which);
                dIntent.putExtra("type", 1);
                dIntent.putExtra("itemId", video.getItemId());
                startService(dIntent);

                showAds();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Resolves a direct file URL and a file name for a video (type 1), a document (type 3) or, for
     * any other type, an audio track, then hands both to downloadFile. For videos, options is the
     * size index.
     */
    public void getLink(final int type, final int owner_id, final int id, final int options) {
        new AsyncTask<Integer, Void, String[]>() {
            private ProgressDialog pD;

            @Override
            protected void onPreExecute() {
                pD = new ProgressDialog(MainActivity.this);
                pD.setMessage(getString(R.string.get_link));
                pD.setCancelable(false);
                pD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pD.show();
            }

            @Override
            protected String[] doInBackground(Integer... params) {
                // The result stays null when the response is missing or lacks the needed fields,
                // and onPostExecute then shows the no-link message.
                String[] data = null;

                try {
                    switch (type) {
                        case 1:
                            JSONObject vk = VKConnect.api("video.get", "videos=" + owner_id + "_" + id);

                            if (vk != null && vk.has("response")) {
                                vk = vk.getJSONObject("response").getJSONArray("items").getJSONObject(0);

                                // The title is used as the file name as it is. downloadFile
                                // then rejects any name that would resolve outside the download
                                // folder.
                                String fileName = vk.getString("title") + ".mp4";

                                if (vk.has("files")) {
                                    vk = vk.getJSONObject("files");

                                    // Sizes are collected only if mp4_240 exists, and each larger
                                    // size is added only if present. If only 240 and 720 exist,
                                    // index 1 is the 720 file.
                                    if (vk.has("mp4_240")) {
                                        List<String> sizes = new ArrayList<>();

                                        sizes.add(vk.getString("mp4_240"));
                                        if (vk.has("mp4_360"))
                                            sizes.add(vk.getString("mp4_360"));
                                        if (vk.has("mp4_480"))
                                            sizes.add(vk.getString("mp4_480"));
                                        if (vk.has("mp4_720"))
                                            sizes.add(vk.getString("mp4_720"));
                                        if (vk.has("mp4_1080"))
                                            sizes.add(vk.getString("mp4_1080"));

                                        // The index passed to execute picks from the sizes that
                                        // exist.
                                        data = new String[]{fileName, sizes.get(params[0])};
                                    }
                                }
                            }
                            break;
                        case 3:
                            vk = VKConnect.api("docs.getById", "docs=" + owner_id + "_" + id);

                            if (vk != null && vk.has("response")) {
                                // docs.getById and audio.getById return a bare array, while
                                // video.get wraps its results in an "items" array.
                                vk = vk.getJSONArray("response").getJSONObject(0);

                                String fileName = vk.getString("title");

                                data = new String[]{fileName, vk.getString("url")};
                            }
                            break;
                        default:
                            vk = VKConnect.api("audio.getById", "audios=" + owner_id + "_" + id);

                            if (vk != null && vk.has("response")) {
                                vk = vk.getJSONArray("response").getJSONObject(0);

                                // The audio file is named "artist - title.mp3".
                                String fileName = vk.getString("artist") + " - " + vk.getString("title") + ".mp3";

                                data = new String[]{fileName, vk.getString("url")};
                            }
                            break;
                    }
                } catch (JSONException e) {
                    GLog.error("MainActivity", "getLink", String.valueOf(e));
                }

                return data;
            }

            @Override
            protected void onPostExecute(String[] url) {
                super.onPostExecute(url);
                pD.dismiss();

                try {
                    if (url == null) {
                        Toast.makeText(MainActivity.this, R.string.error_no_link, Toast.LENGTH_LONG).show();
                    } else {
                        // downloadFile starts only when Download.newInstance returns true for this
                        // URL and name.
                        if (Download.newInstance(url[1], url[0])) {
                            downloadFile(url[1], url[0]);
                        }
                    }
                } catch (NullPointerException e) {
                    GLog.error("MainActivity", "getLink", String.valueOf(e));
                }
            }
        }.execute(options);
    }

    /**
     * Streams the URL into the download folder under the given name, showing progress from 0 to
     * 100. The background step returns an error message, or null on success, which onPostExecute
     * turns into a toast.
     */
    public void downloadFile(final String _url, final String name) {

        new AsyncTask<Void, Integer, String>() {
            private ProgressDialog pD;

            @Override
            protected void onPreExecute() {
                pD = new ProgressDialog(MainActivity.this);
                pD.setMax(100);
                pD.setCancelable(false);
                pD.setProgress(0);
                pD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pD.setMessage(getString(R.string.downloader));
                pD.show();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                pD.setProgress(progress[0]);
            }

            @Override
            protected String doInBackground(Void... params) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;

                try {
                    String dir = String.valueOf(Help.getDownLoadDir());
                    // Canonical paths resolve ".." and links before the check. The trailing
                    // separator keeps a sibling folder that shares the prefix from passing, and it
                    // also rejects a name that points at the folder itself. For example,
                    // "../x.mp3" resolves outside the folder and is refused.
                    File base = new File(dir).getCanonicalFile();
                    File target = new File(dir + "/" + name).getCanonicalFile();
                    if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                        return "Invalid file name: " + name;
                    }

                    URL url = new URL(_url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // A non-200 reply ends the task with the status as the message, before any
                    // file is created.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // The length is -1 when the server does not send one. Progress is then never
                    // published and the bar stays at 0.
                    int fileLength = connection.getContentLength();

                    input = connection.getInputStream();
                    output = new FileOutputStream(target);

                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // When the task is cancelled, AsyncTask calls onCancelled rather than
                        // onPostExecute, so neither toast is shown.
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;

                        // The sum is done in long so it does not overflow on large files. For
                        // example, 8192 bytes read of 16384 publishes 50.
                        if (fileLength > 0)
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    return e.toString();
                } finally {
                    // Both streams and the connection are released on every path, including the
                    // early returns and exceptions above; errors while closing are ignored.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                pD.dismiss();

                if (result != null)
                    Toast.makeText(MainActivity.this, getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(MainActivity.this, R.string.file_downloadet, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Handles the group banner and the hidden-ads view. Both hide the banner and save groupView as
     * false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_banner:
                // Tries the VK app's own link scheme first, then falls back to the mobile web page
                // when no app can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("vkontakte://m.vk.com/public102780578"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse("https://m.vk.com/public102780578"));
                    startActivity(intent2);
                }
                v.setVisibility(View.GONE);
                MainApplication.getSharedPreferences().edit().putBoolean("groupView", false).apply();
                break;
            case R.id.hiddenAds:
                findViewById(R.id.group_banner).setVisibility(View.GONE);
                MainApplication.getSharedPreferences().edit().putBoolean("groupView", false).apply();
            default:
                break;
        }
    }

    /**
     * Toggles one item in the shared selection. The key combines the item type with the owner and
     * item ids, for example "audio12_34", and the same key is used in both selectedIds and
     * selectedItems so they stay paired.
     */
    private void selectItem(Object item, View view) {
        String fileID = null;

        switch (selectedPager) {
            case 1:
                Video video = (Video) item;
                fileID = "video" + video.getOwnerId() + "_" + video.getId();
                break;
            case 2:
                Photo photo = (Photo) item;
                fileID = "photo" + photo.getOwnerId() + "_" + photo.getId();
                break;
            case 3:
                Doc doc = (Doc) item;
                fileID = "doc" + doc.getOwnerId() + "_" + doc.getId();
                break;
            default:
                Audio audio = (Audio) item;
                fileID = "audio" + audio.getOwnerId() + "_" + audio.getId();
        }

        boolean isSelected = MainApplication.selectedIds.contains(fileID);

        // isSelected is read before the toggle. An item that was selected and is now removed gets
        // the theme's icons colour, and a newly added item gets secondary_text.
        view.findViewById(R.id.view).setBackgroundResource(isSelected ? (MainApplication.isBlack ? R.color.icons : R.color.white_icons) : R.color.secondary_text);

        if (isSelected) {
            MainApplication.selectedIds.remove(fileID);
            MainApplication.selectedItems.remove(fileID);
        } else {
            MainApplication.selectedIds.add(fileID);
            MainApplication.selectedItems.put(fileID, item);
        }

        titleToolBar();
    }

    /**
     * Puts the toolbar in normal mode when nothing is selected: the tab title, the theme colour,
     * and search and settings visible. Otherwise it switches to selection mode: a count title, the
     * primary colour, and the leave-selection and download actions visible. The recommendation
     * items are then set on their own.
     */
    private void titleToolBar() {
        int size = MainApplication.selectedIds.size();

        MenuItem
                action_search = toolbar.getMenu().findItem(R.id.action_search),
                action_settings = toolbar.getMenu().findItem(R.id.action_settings),
                action_download = toolbar.getMenu().findItem(R.id.action_download),
                action_exit = toolbar.getMenu().findItem(R.id.action_exit),
                open_popular = toolbar.getMenu().findItem(R.id.open_popular),
                open_rec = toolbar.getMenu().findItem(R.id.open_rec);

        if (size == 0) {
            bar.setTitle(titles[selectedPager]);
            tabLayout.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);
            toolbar.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);
            action_settings.setVisible(true);
            action_search.setVisible(true);
            action_exit.setVisible(false);
            action_download.setVisible(false);
        } else {
            // Help.declOfNum chooses one of the three word forms for the count, and the result
            // fills the R.string.selected title.
            bar.setTitle(getString(R.string.selected,
                    Help.declOfNum(size, new String[]{getString(R.string.file1), getString(R.string.file2), getString(R.string.file3)})));

            // Selection mode uses the primary colour in both themes, so it looks different from
            // the light theme's normal toolbar.
            int activeColor = R.color.primary;

            tabLayout.setBackgroundResource(activeColor);
            tabLayout.setDrawingCacheBackgroundColor(Color.BLACK);
            toolbar.setBackgroundResource(activeColor);
            action_settings.setVisible(false);
            action_search.setVisible(false);
            action_exit.setVisible(true);
            action_download.setVisible(true);
        }

        // The recommendation and popular items appear only on the music tab. Viewing another user
        // shows just recommendations, your own lists show both, and a userId of 0 or less shows
        // neither.
        if (selectedPager == 0) {
            if (userId > 0 && MainApplication.userId != userId) {
                open_rec.setVisible(true);
                open_popular.setVisible(false);
            } else if (userId > 0 && MainApplication.userId == userId) {
                open_rec.setVisible(true);
                open_popular.setVisible(true);
            } else {
                open_rec.setVisible(false);
                open_popular.setVisible(false);
            }
        } else {
            open_popular.setVisible(false);
            open_rec.setVisible(false);
        }
    }

    /**
     * While anything is selected, a tap toggles that item like a long tap. Otherwise it plays the
     * track (music) or opens the item (the other tabs).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);

        int size = MainApplication.selectedIds.size();

        if (size != 0) {
            selectItem(item, view);
        } else {
            switch (selectedPager) {
                case 0:
                    // The player gets the adapter's whole list and the tapped position, so it can
                    // move on through the rest of the list.
                    MusicPlayer.play(position, ((MainAdapter) parent.getAdapter()).items);
                    break;
                case 1:
                    Video video = (Video) item;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Videos and photos open their vk.com page by item id in whatever app handles
                    // the link.
                    intent.setData(Uri.parse("https://vk.com/" + video.getItemId()));
                    startActivity(intent);

                    break;
                case 2:
                    Photo photo = (Photo) item;

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://vk.com/" + photo.getItemId()));
                    startActivity(intent);

                    break;
                case 3:
                    Doc doc = (Doc) item;

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(doc.getUrl()));
                    startActivity(intent);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A long tap starts selection mode or toggles an item. Returning true consumes the event, so
     * onItemClick does not also run.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Object item = parent.getItemAtPosition(position);

        selectItem(item, view);

        showAds();

        return true;
    }

    /**
     * Tries the VK app scheme with the given address. If starting it throws for any reason, the
     * same address is opened over http.
     */
    public void openVK(String adres) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("vkontakte://" + adres));
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("http://" + adres));
            startActivity(intent);
        }
        showAds();
    }

    /**
     * Shows a one-option dialog titled with the item's name that opens the item. Documents have no
     * address, so that option opens the document URL directly, while the other types go through
     * openVK.
     */
    public void itemAlert(final Object item) {
        String title, adres = null;
        boolean isMy = false;
        switch (selectedPager) {
            case 1:
                Video video = (Video) item;
                isMy = video.getOwnerId() == MainApplication.userId;
                title = video.getTitle();
                adres = "vk.com/video" + video.getOwnerId() + "_" + video.getId();
                break;
            case 2:
                Photo photo = (Photo) item;
                isMy = photo.getOwnerId() == MainApplication.userId;
                title = photo.getTitle();
                adres = "vk.com/photo" + photo.getOwnerId() + "_" + photo.getId();
                break;
            case 3:
                Doc doc = (Doc) item;
                isMy = doc.getOwnerId() == MainApplication.userId;
                title = doc.getTitle();
                break;
            default:
                Audio audio = (Audio) item;
                isMy = audio.getOwnerId() == MainApplication.userId;
                // Audio titles put the track title first, then the artist.
                title = audio.getTitle() + " - " + audio.getArtist();
                adres = "vk.com/audio" + audio.getOwnerId() + "_" + audio.getId();
                break;
        }

        String[] items = {"Открыть на VK.com"};

        final String FinalAdress = adres;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (selectedPager == 3) {
                            Doc doc = (Doc) item;
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(doc.getUrl()));
                            startActivity(intent);
                        } else
                            openVK(FinalAdress);
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * The isAds check matters because interstitialAd is created only when ads are on.
     */
    private void requestNewInterstitial() {
        if (MainApplication.isAds)
            interstitialAd.loadAd(MainApplication.getAdRequest());
    }

    /**
     * The isAds check comes first, so interstitialAd, which is null when ads are off, is never
     * touched in that case.
     */
    public void showAds() {
        if (MainApplication.isAds && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Called by MusicPlayer when the track changes. It resets the progress bar, shows the
     * mini-player, and sets the play/pause icon from the player's current state.
     */
    @Override
    public void onUpdate(Audio audio) {
        musicProgress.setProgress(0);

        bottomPlayer.setVisibility(View.VISIBLE);
        musicArtist.setText(audio.getArtist());
        musicTitle.setText(audio.getTitle());
        musicButton.setImageResource(MusicPlayer.isPlay() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public void onClose() {
        // bottomPlayer is null when init has not run, and that case is ignored.
        try {
            bottomPlayer.setVisibility(View.GONE);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onPP(boolean play) {
        musicButton.setImageResource(play ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public void onProgress(int current, int duration) {
        // The maximum is updated only when the duration changes, so repeated progress ticks just
        // move the bar.
        if (musicProgress.getMax() != duration) {
            musicProgress.setMax(duration);
        }
        musicProgress.setProgress(current);
    }

    @Override
    public void onPause() {
        Log.i("MainActivity", "onPause()");
        // Drops the player callback before pausing, so MusicPlayer does not update this screen
        // while it is in the background; onResume registers it again.
        MusicPlayer.onMusicPlayer = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i("MainActivity", "onResume()");
        MusicPlayer.connect(this);
        super.onResume();
    }

    /**
     * Builds a context menu: type 0 for audio with search, add/remove, download and complaint, and
     * type 1 for video with poster, title copy, link copy and video download. For any other type
     * the menu is shown with no items.
     */
    public void openPopupMenu(final int type, final Object item, View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();

        switch (type) {
            case 0:
                final Audio audio = (Audio) item;

                menu.add(Menu.NONE, 1, Menu.NONE, Html.fromHtml("Найти <b>" + audio.getArtist() + "</b>"));
                // The second item removes the track from the user's own list when the user owns
                // it; otherwise it adds the track.
                menu.add(Menu.NONE, 2, Menu.NONE, audio.getOwnerId() == MainApplication.userId ? "Удалить" : "Добавить себе");
                menu.add(Menu.NONE, 3, Menu.NONE, "Скачать");
                menu.add(Menu.NONE, 4, Menu.NONE, "Жалоба (Для правообладателей)");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                // Passing true also submits the query, which reloads the tabs
                                // through onQueryTextSubmit. search must already exist, which
                                // onCreateOptionsMenu ensures.
                                search.setQuery(audio.getArtist(), true);

                                Help.message(R.string.loading);
                                break;
                            case 2:
                                // The flag tells AddANDDeleteAudio whether to delete or add; when
                                // it finishes, onADResult reloads the pages.
                                AddANDDeleteAudio ad = new AddANDDeleteAudio(MainActivity.this, audio.getOwnerId() == MainApplication.userId);
                                ad.execute(type, audio);
                                break;
                            case 3:
                                Intent dIntent = new Intent(MainActivity.this, DownloadService.class);
                                dIntent.putExtra("name", audio.getTitle());
                                dIntent.putExtra("id", audio.getId());
                                dIntent.putExtra("itemId", audio.getItemId());
                                dIntent.putExtra("owner_id", audio.getOwnerId());
                                startService(dIntent);
                                break;
                            case 4:
                                // Opens the complaint page with the user id, the track's item id
                                // and the URL-encoded artist as query parameters.
                                startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse("http://app-site.example/dmca.php?vk_id=" + MainApplication.userId + "&audio=" + audio.getItemId() + "&artist=" + Uri.encode(audio.getArtist()))));
                                break;
                        }

                        return true;
                    }
                });
                break;
            case 1:
                final Video video = (Video) item;

                menu.add(Menu.NONE, 1, Menu.NONE, "Скачать постер");
                menu.add(Menu.NONE, 2, Menu.NONE, Html.fromHtml("Скопировать <b>" + video.getTitle() + "</b>"));
                menu.add(Menu.NONE, 3, Menu.NONE, "Скопировать ссылку");

                // The video download item appears when intentLogin is set or when the video has
                // direct sizes. When intentLogin is set, tapping it asks for credentials first.
                if (MainApplication.intentLogin || video.getSizes().size() != 0) {
                    menu.add(Menu.NONE, 4, Menu.NONE, "Скачать видео");
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                Intent pIntent = new Intent(MainActivity.this, DownloadService.class);
                                // The poster goes through DownloadService as a photo (type 2) with
                                // the large preview URL, and both its name and item id carry a
                                // "_poster" suffix.
                                pIntent.putExtra("name", video.getItemId() + "_poster");
                                pIntent.putExtra("id", video.getId());
                                pIntent.putExtra("url", video.getBigPhoto());
                                pIntent.putExtra("type", 2);
                                pIntent.putExtra("itemId", video.getItemId() + "_poster");
                                pIntent.putExtra("owner_id", video.getOwnerId());
                                startService(pIntent);
                                break;
                            case 2:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard.setText(video.getTitle());
                                Help.message(R.string.copy);
                                break;
                            case 3:
                                ClipboardManager clipboard2 = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard2.setText("https://m.vk.com/" + video.getItemId());
                                Help.message(R.string.copy);
                                break;
                            case 4:
                                if (MainApplication.intentLogin) {
                                    loginBox();
                                } else {
                                    if (video.getSizes().size() != 0)
                                        selectSizes(video);
                                }
                                break;
                        }

                        return true;
                    }
                });
                break;
        }

        popupMenu.show();
    }

    /**
     * Called after a track is added or removed. It rebuilds the pages so the lists show the
     * change, then returns to the current tab.
     */
    @Override
    public void onADResult() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedPager, false);
    }

    /**
     * Asks for VK login and password in a dialog that can't be dismissed by tapping outside. If
     * either field is empty, a message appears and a fresh dialog opens; otherwise LoginVK runs
     * with the password passed before the login.
     */
    private void loginBox() {
        View view = LayoutInflater.from(this).inflate(R.layout.login_box, null, false);
        final EditText vk_login = ((TextInputLayout) view.findViewById(R.id.vk_login)).getEditText();
        final EditText vk_pass = ((TextInputLayout) view.findViewById(R.id.vk_pass)).getEditText();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Вход ВК")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("Войти",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String login = String.valueOf(vk_login.getText());
                                String pass = String.valueOf(vk_pass.getText());
                                if (login.equals("") || pass.equals("")) {
                                    Help.message(R.string.to_input);
                                    loginBox();
                                } else {
                                    LoginVK loginVK = new LoginVK(pass, MainActivity.this, login);
                                    loginVK.execute();
                                }
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
