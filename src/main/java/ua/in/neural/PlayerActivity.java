/*
 * A player screen for the track MusicPlayer currently holds. It shows title, artist, play/pause
 * state, elapsed and remaining time, a seek bar, and the queue from MusicPlayer.getAudios(). The
 * activity registers itself as MusicPlayer's OnMusicPlayer listener in onCreate and again in each
 * onResume, and clears MusicPlayer.onMusicPlayer in onPause. Through that listener, the onUpdate,
 * onPP, onProgress and onClose callbacks drive the views. Button and list taps call MusicPlayer's
 * static controls and leave the visible state to those callbacks.
 */
package ua.in.neural;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ua.in.neural.models.Audio;

public class PlayerActivity extends AppCompatActivity implements MusicPlayer.OnMusicPlayer, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    private TextView timeStart, timeEnd;
    private TextView musicTitle, musicArtist;
    private ImageView ppButton;
    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar, so onProgress doesn't move the thumb or the times
     * under the finger.
     */
    private boolean isSeekBarTouch;
    /**
     * An mm:ss formatter set to UTC, so a millisecond count wrapped in a Date formats as a
     * duration without the device's time-zone offset.
     */
    private SimpleDateFormat simpleDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        Audio audio = MusicPlayer.getAudio();
        // With no current audio there is nothing to show, so the activity finishes before any view
        // or listener is set up.
        if (audio == null) {
            finish();
        } else {
            simpleDateFormat = new SimpleDateFormat("mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            LinearLayout layout = (LinearLayout) findViewById(R.id.mainPlayer);
            ppButton = (ImageView) findViewById(R.id.PP_button);
            // The initial icon follows the current play state; later changes come through onPP.
            ppButton.setImageResource(MusicPlayer.isPlay() ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
            ppButton.setOnClickListener(this);

            findViewById(R.id.prev_music_button).setOnClickListener(this);
            findViewById(R.id.next_music_button).setOnClickListener(this);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // The toolbar title is a fixed Russian string meaning "Playlist".
            toolbar.setTitle("Плейлист");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            musicTitle = (TextView) findViewById(R.id.musicTitle);
            musicArtist = (TextView) findViewById(R.id.musicArtist);
            timeStart = (TextView) findViewById(R.id.timeStart);
            timeEnd = (TextView) findViewById(R.id.timeEnd);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            isSeekBarTouch = false;

            ListView listView = (ListView) findViewById(R.id.listView2);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            // The queue is shown with MainAdapter type 0, the type SQL also uses for audio rows.
            listView.setAdapter(new MainAdapter(0, MusicPlayer.getAudios(), this));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The setProgress calls from onProgress report fromUser
                    // as false and are ignored here. The flag is set on the first drag step and
                    // cleared in onStopTrackingTouch.
                    if (fromUser) {
                        isSeekBarTouch = true;
                        MusicPlayer.setCurrent(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isSeekBarTouch = false;
                }
            });
            // Registers for player callbacks. onResume, which follows onCreate, registers again,
            // and onPause clears the registration.
            MusicPlayer.connect(this);
            Log.i("AudioPlayerActivity", "onCreate()");
        }
    }

    @Override
    public void onUpdate(Audio audio) {
        musicTitle.setText(audio.getTitle());
        musicArtist.setText(audio.getArtist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onPP(boolean play) {
        ppButton.setImageResource(play ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
    }

    @Override
    public void onProgress(int current, int duration) {
        if (!isSeekBarTouch) {
            // setMax is called only when the reported duration differs from the current maximum.
            if (seekBar.getMax() != duration) {
                seekBar.setMax(duration);
            }
            seekBar.setProgress(current);
            // Both values are treated as milliseconds. For example, current 75000 and duration
            // 200000 show 01:15 elapsed and |75000 − 200000| = 125000, which is 02:05 remaining.
            timeStart.setText(simpleDateFormat.format(new Date(current)));
            timeEnd.setText(simpleDateFormat.format(new Date(Math.abs(current - duration))));
        }
    }

    @Override
    public void onPause() {
        Log.i("AudioPlayerActivity", "onPause()");
        // Clears the static listener field so no callback is directed at this paused activity
        // through it.
        MusicPlayer.onMusicPlayer = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i("AudioPlayerActivity", "onResume()");
        MusicPlayer.connect(this);
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Plays the tapped position within the adapter's own items list, so the queue handed over
        // is the list as displayed.
        MusicPlayer.play(position, ((MainAdapter) parent.getAdapter()).items);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev_music_button:
                MusicPlayer.prev();
                break;
            case R.id.PP_button:
                // Toggles based on the player's own state; the button icon is changed by onPP, not
                // here.
                if (MusicPlayer.isPlay()) {
                    MusicPlayer.pause();
                } else {
                    MusicPlayer.play();
                }
                break;
            case R.id.next_music_button:
                MusicPlayer.next();
                break;
        }
    }

    /**
     * Builds a two-entry menu for an audio item; item must be an Audio or the cast throws. Entry 2
     * reads "Delete" when the audio's owner id equals MainApplication.userId and "Add to mine"
     * otherwise. Entry 3 reads "Download".
     */
    public void openPopupMenu(final int type, Object item, View v) {
        PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, v);
        final Menu menu = popupMenu.getMenu();
        final Audio audio = (Audio) item;
        menu.add(0, 2, 0, audio.getOwnerId() == MainApplication.userId ? "Удалить" : "Добавить себе");
        menu.add(0, 3, 0, "Скачать");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2:
                        // AddANDDeleteAudio gets the same ownership test (true when the audio is
                        // the user's own) and runs with the list type and the audio.
                        new AddANDDeleteAudio(PlayerActivity.this, audio.getOwnerId() == MainApplication.userId).execute(type, audio);
                        break;
                    case 3:
                        // The download is handed to DownloadService, with the audio's title, id,
                        // item id and owner id as extras.
                        Intent dIntent = new Intent(PlayerActivity.this, DownloadService.class);
                        dIntent.putExtra("name", audio.getTitle());
                        dIntent.putExtra("id", audio.getId());
                        dIntent.putExtra("itemId", audio.getItemId());
                        dIntent.putExtra("owner_id", audio.getOwnerId());
                        startService(dIntent);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }
}
