/*
 * Plays the video at the path given in the "file" intent extra in a VideoView with standard media
 * controls, and closes the activity when the extra is missing or playback reports an error.
 */
package ua.in.neural;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity implements MediaPlayer.OnErrorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        if (!getIntent().hasExtra("file")) finish(); else {
            String file = getIntent().getStringExtra("file");
            Log.e("videoPath", file);
            VideoView myVideoView = (VideoView)findViewById(R.id.videoView);
            myVideoView.setOnErrorListener(this);
            myVideoView.setVideoPath(file);
            MediaController mc = new MediaController(this);
            myVideoView.setMediaController(mc);
            myVideoView.requestFocus(0);
            myVideoView.start();
        }
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own and
     * the activity just closes.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        finish();
        return true;
    }
}
