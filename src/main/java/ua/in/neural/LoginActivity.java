/*
 * Login screen that sends the entered login and password to LoginVK. When a result carries an
 * access token, it stores the token through MainApplication.setLogin, opens MainActivity and
 * finishes. With MainApplication.isAds set, it shows a banner and keeps two interstitials loaded:
 * one for failures, back presses and the DMCA button, and one shown after a successful login.
 * Colors follow MainApplication.isBlack, and a notice dialog for rights holders appears each time
 * the activity is created.
 */
package ua.in.neural;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private TextInputLayout vk_login;
    private TextInputLayout vk_pass;

    /**
     * Both stay null when ads are off. Every use checks MainApplication.isAds first, and && stops
     * before the null field is read.
     */
    InterstitialAd errorLogin, doneLogin;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it.
        setTheme(MainApplication.themeRes);
        setContentView(R.layout.activity_login);
        if (MainApplication.isAds) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(MainApplication.getAdRequest());
            errorLogin = new InterstitialAd(this);
            errorLogin.setAdUnitId(getString(R.string.login_ads_activity_error));
            // After the error ad closes, the next one starts loading and the no_login toast
            // appears. The ad replaces the message that showErrorAds would show without it.
            errorLogin.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitialErrorLogin();
                    Toast.makeText(LoginActivity.this, R.string.no_login, Toast.LENGTH_LONG).show();
                }
            });
            requestNewInterstitialErrorLogin();
            doneLogin = new InterstitialAd(this);
            doneLogin.setAdUnitId(getString(R.string.login_ads_activity_done));
            doneLogin.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitialDoneLogin();
                }
            });
            requestNewInterstitialDoneLogin();
        }
        vk_login = (TextInputLayout) findViewById(R.id.vk_login);
        vk_pass = (TextInputLayout) findViewById(R.id.vk_pass);
        findViewById(R.id.dmca).setOnClickListener(this);
        findViewById(R.id.vkJoin).setOnClickListener(this);
        findViewById(R.id.vk_start).setOnClickListener(this);
        if (MainApplication.isBlack) {
            findViewById(R.id.vk_start).setBackgroundResource(R.drawable.vk_style);
            findViewById(R.id.login_in_vk).setBackgroundResource(R.drawable.vk_style);
            findViewById(R.id.mainLogin).setBackgroundColor(Color.parseColor("#303030"));
            ((TextView) findViewById(R.id.vkJoin)).setTextColor(Color.WHITE);
            vk_login.getEditText().setTextColor(Color.WHITE);
            vk_pass.getEditText().setTextColor(Color.WHITE);
        } else {
            findViewById(R.id.vk_start).setBackgroundResource(R.drawable.vk_style_white);
            findViewById(R.id.login_in_vk).setBackgroundResource(R.drawable.vk_style_white);
            findViewById(R.id.mainLogin).setBackgroundColor(Color.parseColor("#ffffff"));
            ((TextView) findViewById(R.id.vkJoin)).setTextColor(Color.BLACK);
            vk_login.getEditText().setTextColor(Color.BLACK);
            vk_pass.getEditText().setTextColor(Color.BLACK);
        }
        ((Toolbar) findViewById(R.id.toolbar)).setTitle("Вход");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Уважаемый правообладатель")
                .setMessage(Html.fromHtml("Если Вы нашли в приложении материалы нарушающие Ваши интелектуальный " +
                        "права, нажмите на кнопку жалоба, и этот материал больше не будет никому показыватся." +
                        " Так же вы можете обратится напрямую к ВКонтакте по ссылке: vk.com/dmca . " +
                        "<b>Я готов к сотрудничевству</b>, просто напишите мне на почту, либо не игнорируйте мои письма. Спасибо."))
                .setCancelable(false)
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(LoginActivity.this, "Отлично!", Toast.LENGTH_LONG).show();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.vk_start:
                String vkLogin = String.valueOf(vk_login.getEditText().getText());
                String vkPass = String.valueOf(vk_pass.getEditText().getText());
                // Login goes ahead only when both fields are non-empty; otherwise the password
                // field shows an error and showErrorAds(10) runs. Code 10 has no message case, so
                // the user sees only the field error unless an ad is ready.
                if (!vkLogin.equals("") && !vkPass.equals("")) {
                    vk_pass.setErrorEnabled(true);
                    LoginVK.newInstance(vkLogin, vkPass, this);
                } else {
                    vk_pass.setError(getString(R.string.to_input));
                    showErrorAds(10);
                }
                break;
            case R.id.vkJoin:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://m.vk.com/join")));
                break;
            case R.id.dmca:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.pravoobladatelyam))
                        .setMessage(getString(R.string.dcma_decs))
                        .setNegativeButton(getString(R.string.open_vk_dcma), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vk.com/dmca")));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                showErrorAds(10);
                break;
        }
    }

    /**
     * super isn't called, so Back doesn't close this screen. It only shows the error ad, or the
     * login_in_vk_error message when no ad is ready.
     */
    @Override
    public void onBackPressed() {
        showErrorAds(0);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only request code 100 with an access_token extra counts as success. A missing user_id is
        // stored as 0, and any other result, including a cancel with no data, goes to
        // showErrorAds(1).
        if (requestCode == 100 && data != null && data.hasExtra("access_token")) {
            MainApplication.setLogin(data.getStringExtra("access_token"), data.getIntExtra("user_id", 0), true);
            // The activity is finished here, so Back in MainActivity does not return to it.
            startActivity(new Intent(this, MainActivity.class));
            showDoneLogin();
            finish();
        } else {
            showErrorAds(1);
        }
    }

    public void showDoneLogin() {
        // A loaded interstitial is shown; otherwise nothing happens.
        if(MainApplication.isAds && doneLogin.isLoaded()){
            doneLogin.show();
        }
    }

    /**
     * A loaded error ad takes precedence over the message. Without one, code 0 shows the login
     * error through Help.message and 1 shows no_login; any other code shows nothing.
     */
    public void showErrorAds(int error) {
        if(MainApplication.isAds && errorLogin.isLoaded()){
            errorLogin.show();
        }else{
            switch (error) {
                case 0:
                    Help.message(getString(R.string.login_in_vk_error));
                    break;
                case 1:
                    Toast.makeText(this, R.string.no_login, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Loads the next error ad. The onCreate setup and the close listener call this so an ad is
     * ready for the next failure.
     */
    private void requestNewInterstitialErrorLogin() {
        if (MainApplication.isAds) {
            errorLogin.loadAd(MainApplication.getAdRequest());
        }
    }

    /**
     * Same as above for the success ad, which is reloaded after each close.
     */
    private void requestNewInterstitialDoneLogin() {
        if (MainApplication.isAds) {
            doneLogin.loadAd(MainApplication.getAdRequest());
        }
    }
}
