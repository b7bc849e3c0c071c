/*
 * Plays the host's role once under Robolectric. Fake decoder entries are registered for two
 * tracks, and PlayerService is started on them with the second one selected. The broadcasts,
 * notification title, player state and reported duration are then printed rather than asserted, so
 * the output shows what a host would observe.
 */
package com.quaroza.mp3streaming.nellakharismafullmp3lirik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part: starts PlayerService on a two-track playlist and prints what came back.
 * Run it with: mvn test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ItemListTrack> songs = new ArrayList<ItemListTrack>();
        songs.add(new ItemListTrack("1", "First Song", "http://localhost/first song.mp3", "la la"));
        songs.add(new ItemListTrack("2", "Second Song", "http://localhost/second song.mp3", "na na"));
        // Spaces become %20 because the fake must be keyed by the URL form the service requests
        // for online playback.
        for (ItemListTrack song : songs) {
            // ShadowMediaPlayer stands in for the device's decoder: a 3 minute track for each URL.
            String url = song.getTrackUrl().replaceAll(" ", "%20");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // SELECTED is a zero-based index into SONGS, so 1 picks "Second Song". The list travels as
        // a Serializable extra.
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", 1).putExtra("ACTIVITY", "online");
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        // Idling runs the queued main-looper work, such as preparation and broadcast delivery, so
        // the prints below see a finished start.
        shadowOf(Looper.getMainLooper()).idle();

        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Prints -1 for SELECT when a broadcast carries no such extra.
            System.out.println("broadcast: " + sent.getAction() + " SELECT=" + sent.getIntExtra("SELECT", -1));
        }
        // The foreground notification's RemoteViews are inflated into a throwaway parent so the
        // title text can be read.
        TextView name = (TextView) shadowOf(service).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app)).findViewById(R.id.player_song_name);
        System.out.println("notification: " + name.getText());
        System.out.println("player: " + shadowOf(PlayerService.mediaPlayer).getState());
        // Expected to print 180000, the duration registered for each URL above.
        System.out.println("duration: " + service.maxDurations() + " ms");
    }
}
