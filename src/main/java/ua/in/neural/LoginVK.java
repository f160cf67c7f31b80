/*
 * Runs a login and password login on a background thread and acts on the JSON answer on the UI
 * thread. A token is stored through MainApplication, and from the login screen MainActivity then
 * opens. A captcha request shows a dialog whose answer starts a fresh task with the sid and the
 * key. Any other answer, including malformed JSON, is reported as a failure to the calling screen.
 */
package ua.in.neural;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password login off the UI thread. Execute it with no arguments, or with the captcha sid and the
 * typed key when the server asked for a captcha.
 */
public class LoginVK extends AsyncTask<String, Void, JSONObject> {

    private String login, pass;
    private Activity activity;

    public LoginVK(String pass, Activity activity, String login) {
        this.pass = pass;
        this.activity = activity;
        this.login = login;
    }

    public static LoginVK newInstance(String login, String pass, Activity activity) {
        LoginVK loginVK = new LoginVK(pass, activity, login);
        loginVK.execute();
        return loginVK;
    }

    @Override
    protected JSONObject doInBackground(String... captcha) {
        // captcha is empty on the first attempt, and on a retry it holds the sid and then the
        // typed key.
        return VKConnect.login(login, pass, captcha);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        try {
            if (result.has("access_token")) {
                MainApplication.setLogin(result.getString("access_token"), result.getInt("user_id"), false);
                // From the login screen MainActivity opens as it does after the VK app's login.
                if (activity instanceof LoginActivity) {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    ((LoginActivity) activity).showDoneLogin();
                    activity.finish();
                }
            } else if ("need_captcha".equals(result.optString("error"))) {
                Help.captcha(result.getString("captcha_img"), result.getString("captcha_sid"), activity, new Help.OnCaptchaListener() {
                    @Override
                    public void onCaptcha(String sid, String key) {
                        // A new task is built because an AsyncTask instance executes only once;
                        // the login and password typed at first are reused.
                        new LoginVK(pass, activity, login).execute(sid, key);
                    }
                });
            } else {
                error();
            }
        } catch (JSONException e) {
            GLog.error("LoginVK", "onPostExecute", String.valueOf(e));
            error();
        }
    }

    private void error() {
        if (activity instanceof LoginActivity)
            ((LoginActivity) activity).showErrorAds(1);
        else
            Help.message(R.string.no_login);
    }
}
