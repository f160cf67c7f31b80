/*
 * Fetches remote file sizes in the background and caches them in MainApplication. displaySize
 * ignores ids it has already seen and ids with a cached size, and otherwise queues a SizeLoader on
 * a five-thread pool. The loader reads Content-Length and, on the UI thread, stores the size and
 * calls the listener.
 */
package ua.in.neural;

import android.os.Handler;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileSize {

    public interface OnLoadingSize{
        void onResult();
    }

    Handler handler;
    List<String> ids;
    ExecutorService executorService;

    public FileSize() {
        handler = new Handler();
        ids = new ArrayList<>();
        executorService = Executors.newFixedThreadPool(5);
    }

    public void displaySize(String url, String id, OnLoadingSize _onLoadingSize){
        // ids is never cleared, so each id is queued at most once per instance, whatever the
        // outcome of its fetch.
        if(!ids.contains(id)){
            ids.add(id);
            if(MainApplication.getSize(id) == null){
                File file = new File(url, id, _onLoadingSize);
                executorService.submit(new SizeLoader(file));
            }
        }
    }

    boolean isSize(String id){
        if(MainApplication.getSize(id) != null) return true;
        return false;
    }

    //Task for the queue
    class File {
        String url, id;
        OnLoadingSize onLoadingSize;
        public File(String u, String i, OnLoadingSize _onLoadingSize){
            url = u;
            id = i;
            onLoadingSize = _onLoadingSize;
        }
    }

    int getSize(String address) {
        // Returns 0 if connecting fails and -1 when the server sends no Content-Length. The loader
        // stores either value as the size.
        int contentLength = 0;
        try {
            URL url = new URL(address);
            URLConnection urlConnection = url.openConnection() ;
            urlConnection.connect();
            contentLength = urlConnection.getContentLength();
            urlConnection.getInputStream().close();
        }catch (Exception e){

        }
        return contentLength;
    }

    class SizeLoader implements Runnable {
        File file;
        SizeLoader(File f){
            file = f;
        }

        @Override
        public void run() {
            try {
                // The cache is checked again when the task runs, since it may have been filled
                // after the task was queued.
                if(!isSize(file.id) ){
                    final int size = getSize(file.url);
                    Help.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            MainApplication.addSize(file.id, size, file.url);
                            file.onLoadingSize.onResult();
                        }
                    });
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
