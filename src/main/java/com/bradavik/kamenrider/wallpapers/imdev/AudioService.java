/*
 * Plays a Playlist. prepare releases any old MediaPlayer, builds an AudioPlayer for the chosen
 * index and prepares it asynchronously. onPrepared marks the state Playing, posts the foreground
 * notification and starts the player with focus, and onCompletion asks the playlist for the next
 * index or stops. Every state change goes through setPlaybackState, which copies the state into
 * the playlist and broadcasts it; the now playing text and track changes are broadcast as well.
 * Commands arrive as start actions or as direct calls from a bound client.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Plays the playlist handed to it, one track after another as its repeat and shuffle modes
 * decide, while holding audio focus and showing its notification. Screens bind it to hand over
 * their playlist and start it with its actions, so playback goes on after they close; its state
 * goes out in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    enum FocusState { Focused, NoFocus }

    private static final String EXTRA_TRACK_INDEX = "com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_player";

    // The playlist the playlist manager loaded or built last; played when none was handed over.
    private static volatile Playlist lastPlaylist;

    /**
     * Every change made here goes through setPlaybackState, which keeps the copy in the playlist
     * in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * This is null when stopped or after a failure. Each track gets a new player; an old one is
     * never reused.
     */
    AudioPlayer player;
    AudioFocusHelper focusHelper;
    /**
     * This records whether focus is held, so requests and abandons are not repeated. It changes
     * only when the system grants the call.
     */
    FocusState focusState = FocusState.NoFocus;

    // Where the next track starts, in ms, when resuming.
    int startPosition;
    private boolean resumeMode;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistLoaded(Playlist playlist) {
        // The method is static, so it can be called with no service instance. play uses the value
        // only when no playlist was handed over.
        lastPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a binder around this instance, so clients call methods such as
        // setPlaylist directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Unknown or missing actions are ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not sticky: after killing the service, the system does not restart it with a null
        // intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first, so playback stops before focus is given back and the
        // notification removed.
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.bradavik.kamenrider.wallpapers.imdev.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.bradavik.kamenrider.wallpapers.imdev.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.bradavik.kamenrider.wallpapers.imdev.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.bradavik.kamenrider.wallpapers.imdev.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.bradavik.kamenrider.wallpapers.imdev.audio.action.REWIND";
    }

    // Hooks for subclasses, called as playback goes.
    protected void onTrackInfo(String key, long value) {
    }

    protected void onTrackSkipped() {
    }

    protected void onTrackRewound() {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayStopped() {
    }

    protected void onSourceChanged(String s) {
    }

    /**
     * @return the usage of the played audio, an AudioAttributes USAGE_ constant
     */
    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * @return the stream played on where audio attributes are not available
     */
    int getAudioStream() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getAudioUsage())
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getFocusRequest() {
        // Built once, so abandoning focus hands back the request that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // The request is skipped when focus is already held. A refused request leaves the state
        // NoFocus, and startPlayer starts playback either way.
        if (focusState != FocusState.Focused && focusHelper != null) {
            boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? focusHelper.requestFocus(getFocusRequest())
                    : focusHelper.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN);
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonFocus() {
        // Only a granted abandon clears the state, so a failed one is tried again on the next
        // call.
        if (focusState == FocusState.Focused && focusHelper != null) {
            boolean done = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? focusHelper.abandonFocus(getFocusRequest())
                    : focusHelper.abandonFocusLegacy();
            if (done) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state at once, so its view of the player matches.
            playlist.playerState = playbackState;
        }
    }

    /**
     * With resume mode on, the next track starts at {@link #startPosition}.
     */
    public void setResumeMode(boolean resumeMode) {
        this.resumeMode = resumeMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // This is ignored when there is no playlist, because the modes are stored on the playlist,
        // not the service.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type.isStream();
    }

    /**
     * @return true when a track is prepared, so it has a position and a duration
     */
    public boolean isReady() {
        return player != null && player.isPrepared();
    }

    /**
     * @return the track in the player, or null when stopped
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // The uri is used when the title is null or empty.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /**
     * @return the text a player shows: the track's title from the time it is chosen until playback
     * stops, then empty
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return the position in ms, or -1 when no track is ready
     */
    public int getCurrentPosition() {
        return isReady() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the length in ms, or -1 when unknown (no track ready, or a live stream)
     */
    public int getDuration() {
        return (isReady() && player.supports(AudioPlayer.MediaFeature.SEEK_TO)) ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        // Seeking and its POSITION_CHANGED broadcast happen only for a prepared track that is not
        // a stream.
        if (player != null && player.supports(AudioPlayer.MediaFeature.SEEK_TO)) {
            player.seekTo(milliseconds);
            Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.broadcast.POSITION_CHANGED");
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.SEEK_POSITION", milliseconds);
            sendLocalBroadcast(intent);
        }
    }

    /**
     * Plays the intent's track index of the playlist (by default the current track). The track in
     * the player goes on, or resumes when paused; any other is prepared and then played.
     */
    void play(Intent intent) {
        // Falls back to the last reported playlist; with none, play does nothing.
        if (playlist == null) {
            setPlaylist(lastPlaylist);
        }
        if (playlist == null) {
            return;
        }
        // Without a TRACK_INDEX extra the current index is used, and an index of -1 starts from
        // the first track.
        int index = (intent != null) ? intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()) : playlist.getCurrentIndex();
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // An index that has no item does nothing.
        if (item == null) {
            return;
        }
        // equals compares every field, so an item edited in the playlist counts as a new track and
        // is prepared again. A track that is still preparing is not ready, so it is prepared again
        // too.
        if (isReady() && item.equals(currentItem)) {
            playlist.setCurrentIndex(index);
            // A track that is already playing is left alone. Only a paused track resumes, going
            // through the same state, notification and start steps as onPrepared.
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                showNotification(getTrackTitle());
                startPlayer();
            }
            return;
        }
        prepare(index);
    }

    /**
     * Plays the intent's data URI as a playlist of its own, titled with the TITLE extra.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        AudioItem.Builder itemBuilder = new AudioItem.Builder();
        itemBuilder.uri = uri.toString();
        itemBuilder.title = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TITLE");
        // Schemes starting with "http", so both http and https, make a REMOTE item; anything else,
        // such as file or content, makes a FILE item.
        itemBuilder.type = (uri.getScheme() != null && uri.getScheme().startsWith("http")) ? AudioItem.MediaType.REMOTE : AudioItem.MediaType.FILE;
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.items = new ArrayList<>();
        builder.items.add(itemBuilder.build());
        // This replaces the current playlist; the previous one is not kept.
        setPlaylist(builder.build());
        prepare(0);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track; a player that is not playing is left alone.
     *
     * @param releaseFocus true to give back audio focus, false to keep it, e.g. while another app
     *                     has it for a moment
     */
    void pause(boolean releaseFocus) {
        // Pausing while preparing, paused or stopped does nothing.
        if (playbackState != PlaybackState.Playing || player == null) {
            return;
        }
        player.mediaPlayer.pause();
        setPlaybackState(PlaybackState.Paused);
        if (releaseFocus) {
            abandonFocus();
        }
        // Passing false leaves the foreground but keeps the notification on screen.
        stopForeground(false);
    }

    void stop() {
        // The player is released and the item cleared before the state broadcast, so receivers
        // that query the service see nothing playing. The text is cleared before it is sent.
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setPlaybackState(PlaybackState.Stopped);
        sendNowPlayingText();
        abandonFocus();
        onPlayStopped();
        stopForeground(true);
        // stopSelf ends the started service, but a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Plays the next track in play order.
     */
    void skip() {
        if (playlist == null) {
            return;
        }
        // The playlist's modes decide the index. -1 means nothing follows, and the current track
        // goes on playing.
        int index = playlist.next(Playlist.AdvanceReason.MANUAL);
        onTrackSkipped();
        if (index != -1) {
            prepare(index);
        }
    }

    /**
     * Plays the track before the current one in play order.
     */
    void rewind() {
        // An empty playlist would give no index to prepare.
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        // previous moves the playlist's current index, which is read back here for prepare.
        playlist.previous();
        onTrackRewound();
        prepare(playlist.getCurrentIndex());
    }

    /**
     * Starts the prepared player, with audio focus, at the start position when resuming.
     */
    void startPlayer() {
        requestFocus();
        // The seek takes effect only because startPlayer runs after preparation; a live stream
        // ignores it.
        if (resumeMode && startPosition > 0) {
            player.seekTo(startPosition);
        }
        // The position is reset whether or not it was used, so a start position applies to one
        // track only.
        startPosition = 0;
        player.mediaPlayer.start();
        // The duration is reported after the start, and a live stream reports -1.
        onTrackInfo("duration", getDuration());
        onPlayStarted();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.broadcast.STATE_CHANGED");
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.STATE", state.name());
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYER_TYPE", 0);
        sendLocalBroadcast(intent);
    }

    /**
     * Shows the ongoing notification with the text and keeps the service in the foreground. A tap
     * opens the screen that owns the playlist.
     */
    void showNotification(String text) {
        // On O and later the channel has to exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Without a playlist owner the notification has no tap action.
        if (playlist != null && playlist.ownerClass != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClass);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        // Using the same id each time updates the one notification with each new title.
        startForeground(R.id.audio_notification, builder.build());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set first so receivers see Playing, then the notification is posted, then
        // the player starts.
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTrackTitle());
        startPlayer();
    }

    /**
     * A track that ended is followed by the one the playlist's modes choose, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With no playlist or no next index, playback stops and the service ends.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index != -1) {
            prepare(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        failed();
        return true;
    }

    private void prepare(int index) {
        // The old player is released before the index changes, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The title is taken before the source is set, so failed can name this track.
        nowPlayingText = getTrackTitle();
        player = new AudioPlayer(this);
        try {
            player.setDataSource(this, currentItem, playlist.folder);
        } catch (Exception e) {
            // A bad source, such as a missing asset, stops playback and broadcasts the error
            // instead of throwing.
            failed();
            return;
        }
        // Preparing is announced only after the source has been accepted.
        setPlaybackState(PlaybackState.Preparing);
        sendNowPlayingText();
        sendLocalBroadcast(new Intent("com.bradavik.kamenrider.wallpapers.imdev.broadcast.TRACK_CHANGED"));
        onSourceChanged(currentItem.uri);
        // This is asynchronous, so a network source does not block the main thread; onPrepared or
        // onError follows.
        player.mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendLocalBroadcast(intent);
    }

    /**
     * Stops after the track could not be played and says so; the message follows the stop, so
     * a player shows it in place of the track title.
     */
    private void failed() {
        // The message is built before stop, which clears the current item and would leave the
        // title empty.
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stop();
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.broadcast.ERROR");
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ERROR_MESSAGE", message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
