/*
 * Plays the audio of the book that MyApplication marks as opening. The player prepares
 * asynchronously; when ready, the callback enables the button and clicks it, so playback starts by
 * itself and the label reads pause. Each later press toggles between pause and start and swaps the
 * label to match.
 */
package org.dorvonor.freebook;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import org.dorvonor.freebook.data.Book;
import org.dorvonor.freebook.utils.HttpUtil;

import java.io.IOException;

/**
 * Plays the opening book's audio. The one button's word says what a press will do.
 */
public class MusicPlayerActivity extends AppCompatActivity {

    private MediaPlayer player;
    private Button play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        Book book = MyApplication.getInstance().getOpeningBook();
        setTitle(book.getTitle());

        play = findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads player at click time, which is why it can be attached before
                // player is created below.
                if (player.isPlaying()) {
                    player.pause();
                    play.setText(R.string.play);
                } else {
                    player.start();
                    play.setText(R.string.pause);
                }
            }
        });

        player = new MediaPlayer();
        // Registered before prepareAsync so the ready callback cannot be missed.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                play.setEnabled(true);
                // The simulated click goes through the same toggle: the player is not yet playing,
                // so it starts and the label becomes pause.
                play.performClick();
            }
        });
        try {
            player.setDataSource(HttpUtil.serverUrl(book.getAudio()));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's native resources; no call on it is allowed after this.
        player.release();
    }
}
