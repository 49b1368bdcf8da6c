/*
 * Publishes the page's playback as a media-style foreground notification backed by a MediaSession,
 * and turns button presses and session callbacks into calls on the static controlListener. A
 * playback report arrives as a start intent with no action and goes to showPlayback, which
 * refreshes the session metadata, the playback state and the notification. Each button is a
 * PendingIntent that restarts this service with an action string, and onStartCommand routes it to
 * handleControl, which the session callbacks also use. onCreate must run before any start command
 * because it builds the session that showPlayback and onDestroy rely on.
 */
package com.quaderia.tubeflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/**
 * Shows what the page plays as a media notification with a media session, and hands
 * every control from its buttons or the session back to the page through controlListener.
 */
public class MediaNotificationService extends Service {
    /**
     * Receives controls from the notification and the session; onSeek gets milliseconds, exactly
     * as the session's seek callback delivers them.
     */
    public interface PlaybackControlListener {
        void onPlay();
        void onPause();
        void onNext();
        void onPrev();
        void onSeek(long positionMs);
    }

    /**
     * Static and volatile so the system-created service and whoever sets it on another thread
     * share one value; each reader copies it to a local first, so a reset to null between the
     * check and the call cannot throw, and controls are simply dropped while it is null.
     */
    public static volatile PlaybackControlListener controlListener;

    /**
     * Extra keys of a playback report, package-private so the sender can build the intent;
     * position and duration are read as milliseconds.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_ARTIST = "artist";
    static final String EXTRA_PLAYING = "playing";
    static final String EXTRA_POSITION = "position";
    static final String EXTRA_DURATION = "duration";

    /**
     * Actions carried by the button PendingIntents; any start intent with an action is treated as
     * a control, never as a playback report.
     */
    private static final String ACTION_PLAY = "com.quaderia.tubeflow.action.PLAY";
    private static final String ACTION_PAUSE = "com.quaderia.tubeflow.action.PAUSE";
    private static final String ACTION_NEXT = "com.quaderia.tubeflow.action.NEXT";
    private static final String ACTION_PREV = "com.quaderia.tubeflow.action.PREV";
    private static final String ACTION_STOP = "com.quaderia.tubeflow.action.STOP";

    private static final String CHANNEL_ID = "tubeflow_media";
    /**
     * One fixed id, so every startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Built in onCreate and released in onDestroy; showPlayback assumes it is set.
     */
    private MediaSession session;

    // Seek bar, lock screen and headset controls
    final MediaSession.Callback sessionCallback = new MediaSession.Callback() {
        @Override
        public void onPlay() {
            handleControl(ACTION_PLAY);
        }

        @Override
        public void onPause() {
            handleControl(ACTION_PAUSE);
        }

        @Override
        public void onSkipToNext() {
            handleControl(ACTION_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            handleControl(ACTION_PREV);
        }

        @Override
        public void onStop() {
            // Stop from the lock screen or a headset ends the service as well as pausing, same as
            // the stop button.
            handleControl(ACTION_STOP);
        }

        @Override
        public void onSeekTo(long pos) {
            // Seeking skips handleControl because it carries a position, which is passed on
            // unchanged in milliseconds.
            PlaybackControlListener listener = controlListener;
            if (listener != null) listener.onSeek(pos);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // IMPORTANCE_LOW keeps the ongoing playback notification silent; creating a channel whose
        // id already exists only updates it, so this can run on every create.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_desc));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        session = new MediaSession(this, "TubeFlowMedia");
        session.setCallback(sessionCallback);
        // An active session is what lets the system route media buttons and lock-screen controls
        // to sessionCallback.
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing; otherwise the presence of an action decides control versus
        // report. START_NOT_STICKY means a killed service is not restarted, so the notification
        // returns only with the next report.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            handleControl(action);
        } else if (intent != null) {
            showPlayback(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Stop is checked before the null test so the service still leaves the foreground and stops
     * when no page listens; the page is only told to pause. Actions other than the five are
     * ignored by the switch.
     */
    private void handleControl(String action) {
        PlaybackControlListener listener = controlListener;
        if (ACTION_STOP.equals(action)) {
            if (listener != null) listener.onPause();
            // STOP_FOREGROUND_REMOVE also removes the notification; stopSelf then ends the
            // service, leading to onDestroy and the session release.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        if (listener == null) return;
        switch (action) {
            case ACTION_PLAY: listener.onPlay(); break;
            case ACTION_PAUSE: listener.onPause(); break;
            case ACTION_NEXT: listener.onNext(); break;
            case ACTION_PREV: listener.onPrev(); break;
        }
    }

    /**
     * Missing extras fall back to paused, position 0 and duration 0; a missing title or artist
     * stays null.
     */
    private void showPlayback(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String artist = intent.getStringExtra(EXTRA_ARTIST);
        boolean playing = intent.getBooleanExtra(EXTRA_PLAYING, false);
        long position = intent.getLongExtra(EXTRA_POSITION, 0);

        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, intent.getLongExtra(EXTRA_DURATION, 0))
                .build());
        // Position with a speed lets the system move the seek bar itself: playing at 10500 with
        // speed 1 advances from 10.5 s, while paused uses speed 0 so the bar stays still. The
        // action mask tells the system which controls, seek included, it may offer.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        position, playing ? 1f : 0f)
                .build());

        // Ongoing only while playing, so a paused notification can be swiped away. The second
        // button switches between pause and play, keeping four actions; the compact view shows
        // indices 0 to 2, that is previous, play/pause and next, leaving stop to the expanded
        // view.
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(artist)
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(action(R.drawable.ic_prev, "이전", ACTION_PREV))
                .addAction(playing
                        ? action(R.drawable.ic_pause, "일시정지", ACTION_PAUSE)
                        : action(R.drawable.ic_play, "재생", ACTION_PLAY))
                .addAction(action(R.drawable.ic_next, "다음", ACTION_NEXT))
                .addAction(action(R.drawable.ic_stop, "정지", ACTION_STOP))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
        // Android 10 and later take a foreground service type, here media playback; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Every button uses request code 0 but its own intent action, so the system keeps a separate
     * PendingIntent per button instead of reusing one; FLAG_IMMUTABLE stops the notification from
     * altering the intent.
     */
    private Notification.Action action(int icon, String title, String controlAction) {
        PendingIntent intent = PendingIntent.getService(this, 0,
                new Intent(this, MediaNotificationService.class).setAction(controlAction),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, intent).build();
    }

    @Override
    public void onDestroy() {
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }
}
