/*
 * Holds process-wide static state that the rest of the app reads directly: login data, theme
 * flags, the current selection and a cache of file sizes. onCreate fills these from the private
 * "app" preferences, opens the SQL database and derives ad targeting values, so the statics stay
 * null or zero until it has run. setLogin is the only method here that writes login data back to
 * preferences. getAdRequest turns the stored sex and birth date into an ad request.
 */
package ua.in.neural;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import ua.in.neural.models.File;

public class MainApplication extends Application {
    private static SharedPreferences sharedPreferences;
    public static Context context;
    public static int userId;
    public static boolean isBlack, isAds;
    public static boolean intentLogin;
    public static boolean getBitRate;
    private static boolean isLogin;
    public static String accessToken;
    public static int TRUE = 5, FALSE = 10;
    private Tracker mTracker;
    public static SQLiteDatabase sql;
    public static HashMap<String, Object> selectedItems;
    /**
     * These are replaced by fresh empty collections on every onCreate. MainAdapter tints a row
     * when its kind+owner+id key is in selectedIds.
     */
    public static List<String> selectedIds;
    public static int themeRes;
    /**
     * Keyed by item id, filled through addSize and read through getSize.
     */
    public static HashMap<String, File> sizes;
    public static int userSex;
    public static Date userBdate;
    public static volatile Handler applicationHandler;

    public void onCreate() {
        super.onCreate();
        isAds = true;
        context = getApplicationContext();
        // The handler is bound to the main looper, so anything posted to it runs on the UI thread.
        applicationHandler = new Handler(context.getMainLooper());
        sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
        isLogin = sharedPreferences.getBoolean("isLogin", false);
        accessToken = sharedPreferences.getString("access_token", null);
        intentLogin = sharedPreferences.getBoolean("intentLogin", false);
        userId = sharedPreferences.getInt("user_id", 0);
        getBitRate = sharedPreferences.getBoolean("getBitRate", false);
        selectedItems = new HashMap<>();
        selectedIds = new ArrayList<>();
        sizes = new HashMap<>();

        sql = SQL.newInstance().getWritableDatabase();
        SQL.setFiles();

        // A birth date such as "31.x.2000" makes parseInt throw. The exception is swallowed, so
        // userSex keeps its new value and userBdate its old one.
        try {
            int sex = sharedPreferences.getInt("ads_sex", 0);
            // A stored 0 stays 0 and leaves gender unset in getAdRequest, a stored 1 becomes 2,
            // and any other nonzero value becomes 1.
            if (sex == 0)
                userSex = 0;
            else
                userSex = sex == 1 ? 2 : 1;
            String[] birth = sharedPreferences.getString("ads_bdate", "").split("\\.");
            if (birth.length > 2)
                // stored as day.month.year; calendar months are zero-based
                userBdate = new GregorianCalendar(Integer.parseInt(birth[2]),
                        Integer.parseInt(birth[1]) - 1, Integer.parseInt(birth[0])).getTime();
            else
                userBdate = null;
        } catch (Exception ignored) {
        }

        new HideArtists();

        MusicPlayer.newInstance();

        // The dark theme is switched off at every start, so after onCreate themeRes is
        // AppThemeWhite.
        isBlack = false;
        themeRes = isBlack ? R.style.AppThemeBlack : R.style.AppThemeWhite;
    }

    public static boolean isLogin() {
        return isLogin;
    }

    /**
     * Needs onCreate to have run, since sharedPreferences is set there. apply() writes in the
     * background while the static fields change at once.
     */
    public static void setLogin(String token, int id, boolean intent) {
        accessToken = token;
        userId = id;
        sharedPreferences.edit().putBoolean("isLogin", true).putString("access_token", token).
                putInt("user_id", id).putBoolean("intentLogin", intent).apply();
        intentLogin = intent;
        isLogin = true;
    }

    /**
     * Builds the tracker on the first call only, and synchronized means concurrent callers share
     * one instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    /**
     * A later call for the same itemId replaces the earlier entry.
     */
    public static void addSize(String itemId, Integer size, String path) {
        File file = new File();
        file.size = size;
        file.itemId = itemId;
        file.path = path;
        sizes.put(itemId, file);
    }

    /**
     * Returns null when no size is cached for itemId.
     */
    public static File getSize(String itemId) {
        File file = null;
        if (sizes.containsKey(itemId)) {
            file = sizes.get(itemId);
        }
        return file;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Built anew on each call, adding gender and birthday only when onCreate found usable values.
     */
    public static AdRequest getAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (userSex != 0)
            adRequestBuilder.setGender(userSex);
        if (userBdate != null)
            adRequestBuilder.setBirthday(userBdate);

        return adRequestBuilder.build();
    }
}
