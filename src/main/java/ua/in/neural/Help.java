/*
 * Static helpers for toasts, a captcha prompt, reading raw resources, lenient number parsing,
 * plural and file-size formatting, choosing cache and media folders, and SHA fingerprints of
 * package signatures. The helpers that touch resources, storage or toasts go through
 * MainApplication.context, so that field must be set before they run. Several catch exceptions,
 * log them through GLog and return a fallback value instead of throwing.
 */
package ua.in.neural;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Help {
    public static void message(String s) {
        Toast.makeText(MainApplication.context, s, Toast.LENGTH_LONG).show();
    }

    public static void message(int r) {
        message(MainApplication.context.getString(r));
    }

    /**
     * Shows a dialog that back and outside taps cannot close, so the only way out is its button.
     * Picasso loads img into the image view asynchronously. The button dismisses the dialog and
     * passes sId to the listener with the typed text, which may be empty. context must be able to
     * host a dialog, such as an activity.
     */
    public static void captcha(String img, final String sId,  Context context, final OnCaptchaListener onCaptchaListener) {
        final View view;
        view = LayoutInflater.from(context).inflate(R.layout.captcha, null, false);
        Picasso.with(context).load(img).into((ImageView) view.findViewById(R.id.img));
        final EditText captcha = (EditText) view.findViewById(R.id.code);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.check))
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.next), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        onCaptchaListener.onCaptcha(sId, String.valueOf(captcha.getText()));
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public interface OnCaptchaListener {
        void onCaptcha(String sid, String key);
    }

    /**
     * Copies the resource byte by byte, then decodes it with the platform default charset. On
     * IOException it logs the error and returns the bytes read so far, so the caller gets a
     * shortened string, not an exception.
     */
    public static String getRaw(final int id) {
        InputStream inputStream = MainApplication.context.getResources().openRawResource(id);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            byteArrayOutputStream.close();
            inputStream.close();
        } catch (IOException e) {
            GLog.error("Help", "getRaw", String.valueOf(e));
        }
        return byteArrayOutputStream.toString();
    }

    // Picks the plural form from titles that fits the given number.
    public static String declOfNum(int number, String[] titles) {
        // cases turns a last digit into a titles index: 1 gives 0, 2 to 4 give 1, and 0 gives 2;
        // any digit of 5 or more maps to slot 5, which also gives 2.
        int[] cases = {2, 0, 1, 1, 1, 2};
        // Numbers ending in 11 to 19 always take titles[2]. For example, 12 gives titles[2], 21
        // gives cases[1] = 0, and 23 gives cases[3] = 1. titles needs three entries, and number
        // must not be negative, because a negative remainder would index cases below zero.
        return number + " " + titles[(number % 100 > 4 && number % 100 < 20) ? 2 : cases[(number % 10 < 5) ? number % 10 : 5]];
    }

    /**
     * Both ends are included, so rand(3, 3) gives 3. max must be at least min, because nextInt
     * rejects a bound of zero or less.
     */
    public static int rand(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }

    public static String html(String s) {
        return "<font>" + s + "</font>";
    }

    public static Pattern pattern = Pattern.compile("[0-9]+");

    /**
     * Returns the first run of digits as an int and ignores the rest. "id-42x7" gives 42, a minus
     * sign is dropped, and text without digits gives 0. A run too long for int makes
     * Integer.parseInt throw, which is logged and also gives 0.
     */
    public static Integer parseInt(Object objectText) {
        String text = String.valueOf(objectText);
        if (text == null) return 0;
        int result = 0;
        try {
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String inputLine = matcher.group(0);
                result = Integer.parseInt(inputLine);
            }
        } catch (Exception e) {
            GLog.error("Help", "parseInt", String.valueOf(e));
        }
        return result;
    }

    /**
     * Keeps the first number characters and adds "..", so trim("playlist", 4) gives "play..". A
     * null txt or a negative number throws inside the try, and the input comes back unchanged.
     */
    public static String trim(String txt, int number) {
        try {
            if (txt.length() > number)
                txt = txt.substring(0, number) + "..";
        } catch (NullPointerException e) {
            GLog.error("Help", "trim", String.valueOf(e));
        } catch (Exception e) {
            GLog.error("Help", "trim", String.valueOf(e));
        }
        return txt;
    }

    /**
     * Gives one uppercase hex digest per signing certificate, in PackageInfo order. "SHA" resolves
     * to SHA-1, so each entry has 40 characters. Returns null for a null ctx or PackageManager, an
     * unknown package, or any other exception.
     */
    public static String[] getCertificateFingerprint(final Context ctx, final String packageName) {
        try {
            if (ctx == null || ctx.getPackageManager() == null) {
                return null;
            }
            final PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            assert packageInfo.signatures != null;
            final String[] fingers = new String[packageInfo.signatures.length];
            int i = 0;
            for (Signature sig : packageInfo.signatures) {
                final MessageDigest sha = MessageDigest.getInstance("SHA");
                sha.update(sig.toByteArray());
                fingers[i++] = toHex(sha.digest());
            }
            return fingers;
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * signum 1 keeps the value non-negative. Padding to two characters per byte keeps leading zero
     * bytes, so 0x00 0x1F gives "001F".
     */
    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Uses 1024-based steps: 1023 gives "1023 B" and 1536 gives "1.5 KB". The decimal separator
     * follows the default locale.
     */
    public static String formatFileSize(long size) {
        return size < 1024 ? String.format("%d B", size)
                : size < 1024 * 1024 ? String.format("%.1f KB", size / 1024.0f)
                : size < 1024 * 1024 * 1024 ? String.format("%.1f MB", size / 1024.0f / 1024.0f)
                : String.format("%.1f GB", size / 1024.0f / 1024.0f / 1024.0f);
    }

    /**
     * Tries the external cache when the storage state is unknown or starts with MEDIA_MOUNTED,
     * which also matches read-only mounts. Next it tries the internal cache, and last it returns a
     * File with an empty path rather than null.
     */
    public static File getDownLoadDir() {
        String state = null;
        File dir;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            GLog.error("Help", "getCacheDir", String.valueOf(e));
        }
        if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
            try {
                dir = MainApplication.context.getExternalCacheDir();
                if (dir != null) {
                    return dir;
                }
            } catch (Exception e) {
                GLog.error("Help", "getCacheDir", String.valueOf(e));
            }
        }
        try {
            dir = MainApplication.context.getCacheDir();
            if (dir != null) {
                return dir;
            }
        } catch (Exception e) {
            GLog.error("Help", "getCacheDir", String.valueOf(e));
        }
        return new File("");
    }

    public static File getMusicDir() {
        File downloadsDir = null;
        try {
            // the public Downloads directory on external storage
            downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } catch (Exception e) {
            GLog.error("Help", "getMusicDir", String.valueOf(e));
        }
        return downloadsDir;
    }

    /**
     * post only queues the runnable, so it runs later on the handler's thread, never inside this
     * call.
     */
    public static void runOnUIThread(Runnable runnable) {
        MainApplication.applicationHandler.post(runnable);

    }

    /**
     * Type 0 maps to the music folder, 1 to movies and 2 to pictures; any other value uses the
     * documents title under Downloads. When the titled folder can't be made, it falls back to that
     * title under the storage root, or to getDownLoadDir if storage stopped being mounted. If
     * storage isn't mounted at the start, it returns null.
     */
    public static File getMainDir(int type) {
        File mediaStorageDir = null;
        String type_title = MainApplication.context.getString(R.string.dir_doc);
        String type_env =  Environment.DIRECTORY_DOWNLOADS;
        switch (type) {
            case 0:
                type_title = MainApplication.context.getString(R.string.dir_music);
                type_env =  Environment.DIRECTORY_MUSIC;
                break;
            case 1:
                type_title = MainApplication.context.getString(R.string.dir_video);
                type_env =  Environment.DIRECTORY_MOVIES;
                break;
            case 2:
                type_title = MainApplication.context.getString(R.string.dir_photo);
                type_env =  Environment.DIRECTORY_PICTURES;
                break;
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(type_env), type_title);
            // mkdirs also returns false when the folder already exists, hence the exists check.
            if (!mediaStorageDir.mkdirs() && !mediaStorageDir.exists()) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    mediaStorageDir = new File(Environment.getExternalStorageDirectory(), type_title);
                else
                    mediaStorageDir = getDownLoadDir();
            }
        }
        return mediaStorageDir;
    }

    public static void addMediaToGallery(Uri fileUri) {
        if (fileUri != null) {
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaScanIntent.setData(fileUri);
            MainApplication.context.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * With size in bytes and duration in seconds, size / duration / 125 is kilobits per second.
     * Integer division truncates, so the result is rounded down to a multiple of 32: 4000000 bytes
     * over 250 s gives 16000, then 128, then 4, so 128. duration must not be zero.
     */
    public static int bitrate(int duration, int size){
        return Math.round((size / duration / (1000 / 8) / 32)) * 32;
    }
}
