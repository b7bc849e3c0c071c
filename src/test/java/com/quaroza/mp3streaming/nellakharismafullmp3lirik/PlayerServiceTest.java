/*
 * Drives PlayerService under Robolectric through its start intent, notification buttons, binder
 * and lifecycle. It checks the broadcasts, the notification views and the shared static
 * MediaPlayer left behind. setUp registers three fake tracks whose durations differ by index,
 * start builds and starts the service, and idle runs queued main-looper work so preparation and
 * broadcast delivery finish before assertions. Each notification helper re-inflates the latest
 * foreground notification, so reads reflect the newest update.
 */
package com.quaroza.mp3streaming.nellakharismafullmp3lirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ItemListTrack> songs = new ArrayList<ItemListTrack>();
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://localhost/song " + i + ".mp3", "lyrics " + i));
            // Durations of 60000, 60001 and 60002 ms make each track identifiable by its length;
            // for example, track 1 reports 60001.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(60000 + i, 0));
        }
    }

    private String url(int i) {
        // The fake is keyed by the URL with spaces as %20, so "song 1.mp3" becomes "song%201.mp3",
        // the form the service is expected to request for online playback.
        return songs.get(i).getTrackUrl().replaceAll(" ", "%20");
    }

    private Intent startIntent(int selected, String activity) {
        return new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private void start(int selected, String activity) {
        // The first start uses startId 1. Later restarts pass 2 through this same controller, so
        // the same service instance receives them.
        controller = Robolectric.buildService(PlayerService.class, startIntent(selected, activity)).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflating into a fresh FrameLayout on every call means updates made by later
        // notifications show up on the next read.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String songName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    private void click(int id) {
        // The click fires the button's pending intent, and idle delivers it to the service before
        // the caller asserts.
        notificationView().findViewById(id).performClick();
        idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from newest to oldest, so the latest broadcast with the action wins. It throws if
        // none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void assertPlaying(int track) {
        // Checks both which source the shared player was given and that it actually started.
        assertEquals(DataSource.toDataSource(url(track)), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void startCommandPlaysSelectedTrackAndReplacesThePlayer() {
        start(1, "online");
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 1", songName());
        assertPlaying(1);
        // 60001 is track 1's registered duration, so maxDurations reports the playing track's
        // length.
        assertEquals(60001, service.maxDurations());

        MediaPlayer first = PlayerService.mediaPlayer;
        String raw = songs.get(2).getTrackUrl();
        // Offline starts are expected to use the URL unencoded, so this track is registered under
        // its raw form with spaces.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(raw), new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller.withIntent(startIntent(2, "offline")).startCommand(0, 2);
        idle();
        // The player from the first start must reach END, that is be released, instead of being
        // reused when a second start command arrives.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(raw), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void notificationButtonsStepWrapAndToggle() {
        start(1, "online");
        controller.startCommand(0, 2);
        idle();
        // Next from 1 goes to 2, next again wraps to 0, and previous from 0 wraps back to 2.
        click(R.id.player_next);
        assertEquals(2, PlayerService.currentSelected);
        click(R.id.player_next);
        assertEquals("Song 0", songName());
        assertPlaying(0);
        click(R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertPlaying(2);

        click(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // Pausing hides the pause button and shows play; resuming swaps them back.
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        click(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());

        // A plain package broadcast with the NOTIFY_NEXT action is expected to leave the selection
        // at 2.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).setPackage(app.getPackageName()));
        idle();
        assertEquals(2, PlayerService.currentSelected);
    }

    @Test
    public void closeEndsProcessWithStatusZero() {
        start(0, "online");
        // A one-element array lets the anonymous SecurityManager record the exit code.
        final int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permits every other permission check, so the click and the restore in finally keep
            // working.
            @Override
            public void checkPermission(Permission perm) {
            }

            // Records the requested exit status and throws, so System.exit returns control to the
            // test instead of stopping the JVM.
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            click(R.id.player_close);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so later tests run without the recording manager.
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void boundClientChangesTrack() {
        start(0, "online");
        // The binder hands back the service instance, letting the test call it as a bound client
        // would.
        PlayerService client = ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService();
        client.changeTrack(2);
        idle();
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        // The change broadcast carries the new index plus that track's id and lyrics.
        assertEquals(2, change.getIntExtra("SELECT", -1));
        assertEquals("id2", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 2", change.getStringExtra("LYRICS"));
        assertEquals("Song 2", songName());
        assertPlaying(2);

        // After a restart with ACTIVITY "main", changeTrack(0) may land on some other index. The
        // loop retries until the selection leaves 0, and the checks then use whichever index was
        // chosen.
        controller.withIntent(startIntent(0, "main")).startCommand(0, 2);
        do {
            client.changeTrack(0);
        } while (PlayerService.currentSelected == 0);
        idle();
        int playing = PlayerService.currentSelected;
        change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(playing, change.getIntExtra("SELECT", -1));
        assertEquals(songs.get(playing).getTrackId(), change.getStringExtra("TRACKID"));
        assertPlaying(playing);
    }

    @Test
    public void pauseTrackResumesWhereItPausedAndSwapsPreviewIcon() {
        // Building the activity first fills PreviewActivity.playPauseButton, which pauseTrack
        // updates.
        Robolectric.buildActivity(PreviewActivity.class).setup();
        start(0, "online");
        service.seekPosition(30000);
        idle();
        // pauseTrack toggles. The first call pauses and shows playys, and the second resumes and
        // shows pausse.
        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shownIcon());
        service.pauseTrack();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shownIcon());
        idle();
        // Only idle(), which runs due tasks without moving the clock, ran between seek and resume.
        // So the position stays at exactly 30000, showing that resume keeps the paused spot.
        assertEquals(30000, service.currentPositions());
    }

    private int shownIcon() {
        BitmapDrawable icon = (BitmapDrawable) PreviewActivity.playPauseButton.getDrawable();
        // Identifies the shown icon by the resource id its bitmap was decoded from.
        return shadowOf(icon.getBitmap()).getCreatedFromResId();
    }

    @Test
    public void seekPositionMovesPlayback() {
        start(0, "online");
        service.seekPosition(5000);
        // One second of playback from the 5000 ms seek gives 6000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(6000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void completionAdvancesAndWraps() {
        start(2, "online");
        // Track 2 lasts 60002 ms, so advancing exactly that long lets it complete and playback
        // wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60002));
        idle();
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlaying(0);
    }

    @Test
    public void tappingNotificationOpensPreview() throws Exception {
        start(1, "online");
        // The content intent must open PreviewActivity with the selected index, that track's
        // lyrics and NOTI set to "notification".
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("lyrics 1", opened.getStringExtra("LYRICS"));
        assertEquals("notification", opened.getStringExtra("NOTI"));
    }

    @Test
    public void destroyReleasesPlayerAndReceiver() {
        start(0, "online");
        MediaPlayer player = PlayerService.mediaPlayer;
        controller.destroy();
        // Destroy must release the player and unregister every receiver the service registered.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // A service that is created and destroyed with no start command must also shut down
        // without throwing.
        Robolectric.buildService(PlayerService.class).create().destroy();
    }
}
