/*
 * Starts a download of a URL in the way chosen by the "type_download" preference: through the
 * system DownloadManager, by handing it back to the caller, or by opening it in another app.
 */
package ua.in.neural;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Download {

    public static boolean newInstance( final String url, final String name ){
        boolean result = false;
        int typeDownload = MainApplication.getSharedPreferences().getInt("type_download", 0);
        switch (typeDownload){
            case 0: defaultDownload(url, name); break;
            // Mode 1 does nothing here and returns true, so the caller handles the download
            // itself. Every other mode, including unknown values, returns false.
            case 1: result = true; break;
            case 2:
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.context.startActivity(intent);
                break;
        }
        return result;
    }


    public static void defaultDownload(String url, String name){
        try {
            String fileDir = Help.getDownLoadDir().toString();
            DownloadManager downloadManager = (DownloadManager) MainApplication.context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request( Download_Uri );
            request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE );
            request.setAllowedOverRoaming( false );
            request.setTitle(MainApplication.context.getString( R.string.downloading_file ));
            request.setDescription(name);
            // The file goes under the app's external files directory, in the folder given by
            // Help.getDownLoadDir, under the given name.
            request.setDestinationInExternalFilesDir( MainApplication.context, fileDir, name);
            downloadManager.enqueue( request );
            Toast.makeText(MainApplication.context, MainApplication.context.getString(R.string.processing_file, fileDir), Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e){

        }catch (NullPointerException e){

        }catch (Exception e){

        }
    }

}
