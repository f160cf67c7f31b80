/*
 * Hosts a tabbed list of friend categories and, when MainApplication.isAds is set, a banner and an
 * interstitial ad. onCreate builds a ViewPager whose adapter creates one FriendsFragment per tab.
 * Each fragment registers this activity as its list click listener, so taps from every tab arrive
 * in onItemClick. The interstitial is loaded at start and reloaded after every close, and showAds
 * displays it on item taps and back navigation only once a load has finished.
 */
package ua.in.neural;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import ua.in.neural.models.User;

public class FriendsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    InterstitialAd interstitialAd;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it.
        setTheme(MainApplication.themeRes);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Друзья");
        setSupportActionBar(toolbar);
        // The Up arrow's android.R.id.home click is routed to onBackPressed in
        // onOptionsItemSelected, so it also triggers showAds.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FriendsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Scrollable mode keeps the five tab titles from being squeezed into the screen width.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);
        toolbar.setBackgroundResource(MainApplication.isBlack ? R.color.primary : R.color.white_primary);

        if (MainApplication.isAds) {
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            // The banner view is made visible only from onAdLoaded, so it is shown only after an
            // ad has arrived.
            mAdView.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });

            mAdView.loadAd(MainApplication.getAdRequest());

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.friends_activity_ads));

            // Requesting a new interstitial after each close means the next showAds call has a
            // fresh ad to display.
            interstitialAd.setAdListener(new AdListener() {
                @Override public void onAdClosed() {
                    requestNewInterstitial();
                }
            });

            requestNewInterstitial();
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
        // The tapped item is cast to User, so the list adapter must hold User objects; its id and
        // name go to MainActivity as the user_id and name extras.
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

    private void requestNewInterstitial() {
        if (MainApplication.isAds) {
            interstitialAd.loadAd(MainApplication.getAdRequest());
        }
    }

    public void showAds() {
        // isAds is tested first and && short-circuits, so interstitialAd, which stays null when
        // ads are off, is never dereferenced in that case.
        if (MainApplication.isAds && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Maps pager positions 0 to 4 to FriendsFragment types with the same numbers;
     * FragmentStatePagerAdapter can destroy offscreen fragments and recreate them through getItem.
     */
    class FriendsPagerAdapter extends FragmentStatePagerAdapter {

        private String[] titles = {"Все", "Онлайн", "Заявки", "Возможные", "Подписки"};

        public FriendsPagerAdapter(FragmentManager fm) { super(fm); }

        @Override public Fragment getItem(int position) {
            return FriendsFragment.newInstance(position);
        }

        /**
         * The titles array fixes both the tab count and each label, so a new tab needs a title
         * here and a matching type case in FriendsFragment and FriendsLoad.
         */
        @Override public int getCount() { return titles.length; }

        @Override public CharSequence getPageTitle(int position) { return titles[position]; }

    }
}
