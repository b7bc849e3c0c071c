/*
 * Plays a list of tracks in a background service that a notification keeps in the foreground. The
 * notification has previous, play, pause, next and close buttons. A start command delivers the
 * track list, the selected index and a mode string. The service then broadcasts the start, posts
 * the notification and builds a new MediaPlayer that prepares in the background and starts itself.
 * Binder calls, notification buttons and end of track all follow one pattern: pick an index,
 * derive the URL, broadcast it, release the old player and prepare a new one. Player, list and
 * index live in static fields, and button broadcasts are acted on only when they carry this
 * instance's random token.
 */
package com.quaroza.mp3streaming.nellakharismafullmp3lirik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener {

    /**
     * Local binder given to bound clients; its getService returns this same instance, so callers
     * act on the shared static player.
     */
    final IBinder mBinder = new PlayerBinder();
    /**
     * These fields are static, so their values are shared across the process and outlive any
     * single service instance. Every method below reads and replaces them instead of keeping
     * per-instance copies.
     */
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    public static int currentSelected, duration = 0;
    public static String track_url_start,currentActivity,trackID;
    public static final String INTENT_BASE_NAME = "com.quaroza.mp3streaming.nellakharismafullmp3lirik.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Unlike ACTION_PLAY_COMPLETED, these two actions have no package prefix.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    private static final String EXTRA_CONTROL_TOKEN = INTENT_BASE_NAME + ".CONTROL_TOKEN";
    /**
     * A new random value for each service instance. controlIntent stamps it on every button
     * intent, and the receiver ignores broadcasts without the same value, so buttons built by an
     * earlier instance no longer act.
     */
    private final String controlToken = UUID.randomUUID().toString();



    @Nullable
    @Override
    public IBinder onBind(Intent intentParam) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry SONGS (a serialized track list) and ACTIVITY; SELECTED falls back
        // to index 0.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED",0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes any earlier foreground notification before noti posts one for the chosen track.
        stopForeground(true);
        // Spaces are encoded for streamed URLs, so "a b.mp3" becomes "a%20b.mp3". In "offline"
        // mode the raw path is used, so the value is recomputed just below.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        if(currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        Intent in = new Intent();
        in.setAction(ACTION_PLAY_START);
        in.putExtra("SELECT",currentSelected);
        sendBroadcast(in);
        noti(songArray, currentSelected);
        // The old player has to be released before the static reference is replaced. Otherwise its
        // audio would keep running with no handle left to stop it.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // Preparation runs in the background, and the listener set next starts playback
                // and caches the duration. A setDataSource or prepare failure is only printed, and
                // the new player never starts.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // duration keeps the previous track's value, or 0, until this callback runs,
                        // so maxDurations can lag behind a track change.
                        duration = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through pausePlay at the current position and swaps the preview screen's
     * button image to match. R.mipmap.pausse is shown once playback resumes and R.mipmap.playys
     * once it pauses. Does nothing without a player, and the image is set only when
     * PreviewActivity.playPauseButton is non-null.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            if (pausePlay(mediaPlayer.getCurrentPosition())) {
                Drawable icon = null;
                Resources res = getResources();
                // The theme-aware getDrawable overload exists only from Lollipop on; older
                // releases use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    icon = res.getDrawable(R.mipmap.pausse);
                }
                if(PreviewActivity.playPauseButton!=null)
                PreviewActivity.playPauseButton.setImageDrawable(icon);
            } else {
                Drawable icon = null;
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    icon = res.getDrawable(R.mipmap.playys);
                }
                if(PreviewActivity.playPauseButton!=null)
                PreviewActivity.playPauseButton.setImageDrawable(icon);
            }
        }
    }

    /**
     * In "main" mode a random index from 0 to size-1 replaces the given position, so position 2 in
     * a list of 5 may become any of 0 to 4. Broadcasts ACTION_PLAY_CHANGE with index, track id and
     * lyrics, then replaces the player. Refreshes the notification title only if noti has built
     * one. The list must be non-empty for the random pick.
     */
    public void changeTrack(int position) {
        currentSelected = position;
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if(currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT",currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // Stopping and releasing first means only one player streams at a time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reposting with the same id 5 replaces the existing notification instead of adding a
        // second one.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Returns false when it paused and true when it started. On resume it seeks to the given
     * position first, and pauseTrack passes the current position, so playback continues where it
     * stopped. Needs a non-null player.
     */
    public boolean pausePlay(int position) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            return true;
        }
    }

    /**
     * Jumps to a millisecond offset and starts playback even if the player was paused.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the value cached by the last onPrepared callback rather than asking the player.
     */
    public int maxDurations() {
        return duration;
    }

    /**
     * Reads the live position in milliseconds; needs a non-null player.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Handles notification button broadcasts. Each branch edits the custom view and then reposts
     * with id 5, because RemoteViews edits only appear once the notification is rebuilt.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null
                    || !controlToken.equals(intent.getStringExtra(EXTRA_CONTROL_TOKEN))) {
                return;
            }
            // Play and pause both call pauseTrack, which toggles according to the player's own
            // state. These branches only decide which button is visible.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause,View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play,View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause,View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play,View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }else if (intent.getAction().equals(NOTIFY_NEXT)){
                // Wraps the index, so the last index 4 of 5 goes to 0. In "main" mode changeTrack
                // then swaps it for a random index.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }else if (intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole process at once rather than only stopping the service.
                System.exit(0);
            }else if(intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }

        }
    };

    /**
     * Advances to the next index with wrap-around (index 3 of 4 goes to 0), or to a random index
     * in "main" mode. Broadcasts ACTION_PLAY_COMPLETED with index and track id but no lyrics, then
     * replaces the player as changeTrack does. The notification title is not updated here.
     */
    @Override
    public void onCompletion(MediaPlayer completedPlayer) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if(currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT",currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        // Re-attaching the completion listener lets each new player advance the list again when it
        // finishes.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the player only if it is playing, then releases it and clears the static reference.
     * Does nothing when there is no player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Returns the service object itself rather than a proxy, so it is usable only from within the
     * same process.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onDestroy() {
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(playerReceiver != null) {
            // Undoes the registration made in onCreate.
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers all five notification actions for the life of the service. The receiver's
        // token check then drops any sender that lacks this instance's value.
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, filter);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //after preparing we simply start the music file by mediaPlayer.start()
        mediaPlayer.start();

        if(mp == mediaPlayer)
            mediaPlayer.start();


    }



    /**
     * Null until noti runs from the first start command.
     */
    NotificationCompat.Builder not;
    RemoteViews contentView;
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";


    /**
     * Tapping the notification opens PreviewActivity with the index, the lyrics and a NOTI marker.
     * The small custom layout shows the track name and gets its button handlers from setListeners.
     * FLAG_UPDATE_CURRENT keeps a single activity PendingIntent and replaces its extras on each
     * call.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, final int position) {
        Intent activityIntent = new Intent(this, PreviewActivity.class);
            activityIntent.putExtra("SELECT", position);
            activityIntent.putExtra("LYRICS",searchArray.get(position).getTrackLyrics());
        activityIntent.putExtra("NOTI", "notification");
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this).setContentTitle(getText(R.string.app_name)).setContentText(searchArray.get(position).getTrackName()).
                setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent).setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name,searchArray.get(position).getTrackName());
        setListeners(contentView);
        startForeground(5, not.build());
    }

    /**
     * All five PendingIntents share request code 0 but have different actions, so the system keeps
     * them as separate intents. FLAG_UPDATE_CURRENT refreshes their token extra for the current
     * instance. Failures are only printed.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = controlIntent(NOTIFY_PREVIOUS);
            PendingIntent btnPreviousClick = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, btnPreviousClick);
            Intent close = controlIntent(NOTIFY_CLOSE);
            PendingIntent btnCloseClick = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, btnCloseClick);
            Intent pause = controlIntent(NOTIFY_PAUSE);
            PendingIntent btnPauseClick = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, btnPauseClick);
            Intent next = controlIntent(NOTIFY_NEXT);
            PendingIntent btnNextClick = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, btnNextClick);
            Intent play = controlIntent(NOTIFY_PLAY);
            PendingIntent btnPlayClick = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, btnPlayClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits each button broadcast to this app's package and adds the instance token that the
     * receiver checks.
     */
    private Intent controlIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
        return intent;
    }
}
