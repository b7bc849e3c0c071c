/*
 * Shows the preview layout and publishes its play/pause button in a static field, so code outside
 * the activity can change its icon.
 */
package com.quaroza.mp3streaming.nellakharismafullmp3lirik;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

/**
 * The screen the notification opens; PlayerService swaps the icon of its play/pause button.
 */
public class PreviewActivity extends Activity {

    public static ImageButton playPauseButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = findViewById(R.id.play_pause);
    }

    @Override
    protected void onDestroy() {
        // Cleared on destroy so the static field does not keep holding a view of a finished
        // activity.
        playPauseButton = null;
        super.onDestroy();
    }
}
