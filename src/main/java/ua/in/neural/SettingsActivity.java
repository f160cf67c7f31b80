/*
 * Shows the settings screen: labels for four storage directories, a three-way download mode picker
 * and a bitrate switch, with the last two saved to the app's shared preferences. onCreate applies
 * the theme, inflates the layout, wires the toolbar back button and then calls init, which looks
 * up every view by id and so needs the layout set first. When MainApplication.isAds is set, init
 * also adds a banner and preloads an interstitial. Each setting change and each directory row tap
 * goes through showAds, which shows the interstitial only if one has finished loading; closing it
 * starts the next load.
 */
package ua.in.neural;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created only in init and only when MainApplication.isAds is true; requestNewInterstitial and
     * showAds read it behind the same flag check.
     */
    InterstitialAd interstitialAd;

    public void init() {
        if (MainApplication.isAds) {
            // The ad container is made visible only once a banner has loaded, in the listener
            // below.
            final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getString(R.string.setting_activity));
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            });
            mAdView.loadAd(MainApplication.getAdRequest());
            adLayout.addView(mAdView);
            interstitialAd = new InterstitialAd(SettingsActivity.this);
            interstitialAd.setAdUnitId(getString(R.string.setting_ads_activity));
            // Reloading on close keeps one interstitial ready for the next showAds call after each
            // one is shown.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        }
        // Directory labels use Help.getMainDir with indexes 3, 2, 1 and 0 for documents, photos,
        // video and music, the same numbering VKLoad uses for docs, photos, video and its default
        // audio case.
        TextView doc_dir = (TextView) findViewById(R.id.doc_dir);
        doc_dir.setText(Help.getMainDir(3).toString());
        TextView photo_dir = (TextView) findViewById(R.id.photo_dir);
        photo_dir.setText(Help.getMainDir(2).toString());
        TextView video_dir = (TextView) findViewById(R.id.video_dir);
        video_dir.setText(Help.getMainDir(1).toString());
        TextView music_dir = (TextView) findViewById(R.id.music_dir);
        music_dir.setText(Help.getMainDir(0).toString());
        // The saved "type_download" value indexes this array directly, so it has to stay in 0..2;
        // the dialog below only stores the tapped position, and 0 is the default when nothing is
        // saved.
        final String[] titles = new String[]{
                getString(R.string.setting_standart),
                getString(R.string.setting_vst),
                getString(R.string.setting_browser)};
        ((TextView) findViewById(R.id.downloader)).setText(titles[MainApplication.getSharedPreferences().getInt("type_download", 0)]);
        findViewById(R.id.downloader_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.size));
                builder.setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes in the background; the label is updated at once from the
                        // same index, and the change counts as a chance to show an ad.
                        MainApplication.getSharedPreferences().edit().putInt("type_download", which).apply();
                        ((TextView) findViewById(R.id.downloader)).setText(titles[which]);
                        showAds();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        // The row and the switch both run identical toggle code on the same flag, so tapping
        // either keeps MainApplication.getBitRate, the "getBitRate" preference and the switch
        // state in step.
        final SwitchCompat switch1 = (SwitchCompat) findViewById(R.id.switch1);
        switch1.setChecked(MainApplication.getBitRate);
        findViewById(R.id.bitrateoption).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainApplication.getBitRate = !MainApplication.getBitRate;
                MainApplication.getSharedPreferences().edit().putBoolean("getBitRate", MainApplication.getBitRate).apply();
                // Setting the switch from the flag after each toggle keeps its checked state equal
                // to the stored value.
                switch1.setChecked(MainApplication.getBitRate);
                showAds();
            }
        });
        switch1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainApplication.getBitRate = !MainApplication.getBitRate;
                MainApplication.getSharedPreferences().edit().putBoolean("getBitRate", MainApplication.getBitRate).apply();
                switch1.setChecked(MainApplication.getBitRate);
                showAds();
            }
        });
        // The four directory rows only lead to showAds through onClick; they change no setting.
        findViewById(R.id.doc_click).setOnClickListener(this);
        findViewById(R.id.photo_click).setOnClickListener(this);
        findViewById(R.id.video_click).setOnClickListener(this);
        findViewById(R.id.music_click).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it.
        setTheme(MainApplication.themeRes);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting_title));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // init runs after setContentView because every findViewById in it needs the inflated
        // layout.
        init();
    }

    private void requestNewInterstitial() {
        if (MainApplication.isAds) {
            interstitialAd.loadAd(MainApplication.getAdRequest());
        }
    }

    /**
     * Shows the interstitial only when ads are on and a load has completed; otherwise the call
     * does nothing, so taps never wait on a load.
     */
    public void showAds() {
        if (MainApplication.isAds) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        showAds();
    }
}
