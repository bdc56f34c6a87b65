package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons and mode indicators, and as the
 * adapter's item-click and context-menu listener, so list rows call back into onItemClick and
 * onCreateContextMenu with the row position.
 */
public class Audioplayer_1601478879_a3388383f4 extends AndromoActivity
                            implements View.OnClickListener,
                                       PlaylistAdapter.OnItemClickListener,
                                       PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Turns the audio service's local broadcasts (state, position, now-playing text, error) into
     * updates of the controls, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped whenever the service holds a different playlist, so playback
            // started from another screen's list never moves this screen's seek bar, title or
            // buttons.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.bradavik.kamenrider.wallpapers.imdev.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.STATE");

                // Enum valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for a name that is not a PlaybackState constant, so the
                // sender must always put a valid name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button at once (the track is about to play), takes
                    // the service's title and rewinds the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar field is null before refreshPlaybackState has looked it up
                        // and after onStop cleared it, so it is found again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // statusText holds the last title set through setTrackTitleText; the title
                        // is left alone only when it still reads as the "no track" string.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // Blank the title unless it still shows "no track"
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        // refreshPlaybackState sets the seek bar maximum from the new track's
                        // duration and restarts the one-second progress loop, which it only posts
                        // while the service reports playing.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        // Pausing blinks the current-time text; any other state calls
                        // resetTitleBlink, which stops the blinking and leaves the text visible.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so every state change redraws the whole list;
                // recyclerView is set in onCreate and is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit as the seek bar maximum
                    // set from getDuration; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the "no track" string; with the service stopped,
                // any other title is blanked unless "no track" is already shown, matching the
                // Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            // Blank the title unless it still shows "no track"
                            title = "";
                        }
                    }
                }
                setTrackTitleText(title);
            } else if (!"com.bradavik.kamenrider.wallpapers.imdev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradavik.kamenrider.wallpapers.imdev.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches this branch; its message replaces the title text
                // and a missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results for loading, expanding, saving and errors, and swaps
     * in the manager's playlist when one arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced because matches compares against
                // the old playlist: true when the service has no playlist or is playing one that
                // matches this screen's.
                boolean oldPlaylistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read first so the arriving playlist takes the screen's current shuffle
                // and repeat settings instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through this static slot rather than in the
                // broadcast, so the slot must have been filled before the broadcast is sent.
                Playlist newPlaylist = Audioplayer_1601478879_a3388383f4_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the service the new playlist while keeping its current track where the
                    // service's playlist matches, before the list and indicators are redrawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Writes the freshly loaded playlist back to its JSON file through the
                    // manager.
                    savePlaylist();

                    if (oldPlaylistWasPlaying) {
                        // Safe to dereference: oldPlaylistWasPlaying is only true when
                        // audioService was not null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackState();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the track
                // resources; the result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without the save here (the expand request
                // already asked the manager to save after expanding) and without the pause-blink
                // check.
                boolean oldPlaylistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1601478879_a3388383f4_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (oldPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the toolbar refresh progress always
                // stops once expansion finishes.
                hideRefreshAction();
                return;
            }
            if (!"com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only a failed or cancelled
                // expansion needs the refresh progress hidden, other error statuses change nothing
                // here.
                String status = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                        case CANCELLED_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Static resolver shared by all instances; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static boolean forceShowFlag = true;
    private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();
    /**
     * -1 means not yet read; onCreate fills it from PreferenceReader and the share fallbacks pass
     * it to look up the app name.
     */
    int themeResId = -1;
    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which track index
     * wait on a permission step; -1 in both means nothing is pending. The code also serves as the
     * runtime-permission request code.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Accent tint for controls and active mode indicators; applyThemeColors replaces it from the
     * toolbar theme or the palette swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators, derived in applyThemeColors from the
     * toolbar theme's secondary text color.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect; serviceBindPending is true
     * from a bindService call until the connection arrives, so onStart and playTrackAt never bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies next; flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, used to pick the reversed orientations when rotation
     * is locked; -1 counts as not reversed.
     */
    private int displayRotation = -1;
    /**
     * Track to start once service and playlist are both ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none and it is cleared after one use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; if get() yields null, audioService
            // stays null and the checks below skip all service work.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            serviceBindPending = false;
            // Paints the controls from the now-reachable service before the playlist is
            // reconciled.
            refreshPlaybackState();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it; when that playlist matches this
                // screen's, the screen adopts the service's instance so both share one current
                // index and player state.
                if ((currentPlaylist != null) && (currentPlaylist.getTrackCount() != 0)) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // A service with no tracks receives this screen's playlist, ready for the play
                    // button; a service playing some other non-empty playlist is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeMode(false);
                }

                // An explicit track from the launching intent wins over needsAutoPlay's default of
                // the first track; both flags are cleared so autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBound goes false so playTrackAt binds again if needed, while pending stays
            // true so onStop still unbinds.
            serviceBound = false;
            // The binding stays until unbound, and connects again when the service restarts.
            serviceBindPending = true;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service; the flag marks the connection as live for
            // onStop.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;

            // Makes the shared audio_cache.dat the open cache: another open file is saved and
            // closed first, a cache with no recorded filename is switched with the true flag, and
            // no open cache at all is switched to the file with false.
            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0)) {
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            // Save the current cache before switching to the new file
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);

                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }

            AudioCacheService cacheService = audioCacheService;
            // A per-screen cache file is merged into the shared cache and deleted by
            // AudioCacheLoader; the load is skipped when the cache service's preferences recorded
            // the file as not found, or when it is already the open file.
            String fileName = "Audioplayer_1601478879_a3388383f4_cache.dat";

            if (fileName.length() > 0) {
                boolean missedLoad = false;

                if (fileName.length() > 0) {
                    SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        missedLoad = prefs.getBoolean("notfound_" + fileName, false);
                    }
                }

                // Load the cache file unless it was not found before or is already loaded
                if (!missedLoad && !fileName.equals(cacheService.currentFilename)) {
                    Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(loaderIntent);
                }
            }

            // With the cache open, track records can be checked against the files and the player.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the reference so no stale load work is tied to a dead connection.
            pendingLoadTask = null;
        }
    };

    // Called by the recycler view handler when a list item is clicked.
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the track at the given list position: marks it current in the screen's playlist,
     * hands that playlist to the service and sends a play intent carrying the index. Nothing is
     * sent without an adapter item or a service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set before the service check, so even without a service the list can highlight the
            // chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeMode(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX", position);

            startService(intent);

            // A new track is occupying the status bar.
            trackTitleView = null;

            // Without a live connection the same play intent is used to bind; onServiceConnected
            // then refreshes the controls, so the refresh here is skipped.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    /**
     * Blinks the current-time text while paused: each run of the runnable sets the view's
     * visibility from titleBlinkVisible and then flips the flag, and does nothing before the view
     * has been looked up.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Stops the blinking and forces the time text visible so it is never left hidden; needs the
     * view to be looked up, otherwise nothing is done.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second pause broadcast from posting the runnable twice; the first
     * toggle comes one blinker interval after the call.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone; hasTelephony also answers true when no telephony manager is
            // available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handles items selected from the context menu */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Item ids are track positions, never -1 for items added here, so -1 belongs to some other
        // menu and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // The item is parked in pendingInfoItem; showDialog then calls onPrepareDialog, which
            // starts the lookup for that item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is needed first; requestWriteSettingsPermission
                    // resumes with requestSoundPermission after the system screen returns, which
                    // then checks storage permission and finally calls setAsSound.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeItem returns an empty string for an item without title and
                            // URI, in which case the app name fills the "listening to" text.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, PreferenceReader.getName(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when done: the cache service receives a
            // PendingIntent that starts AudioService playing this index, plus a nested
            // PendingIntent that reloads the playlist file first. Only downloadable non-stream
            // items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets a fresh request code, because Android treats two
                        // PendingIntents with equal intents and equal request codes as the same
                        // one and would reuse the older.
                        int requestCode = RequestCodes.next();

                        // The local copy of the playlist is what the play intent describes,
                        // including its id for the service to match.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1601478879_a3388383f4_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1601478879_a3388383f4_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1601478879_a3388383f4_playlist.json");
                        playIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service takes the request directly; otherwise the service
                        // is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY", true);
                                intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download only, with no autoplay; same bound-or-start choice as above.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        // Only a queued or running download can be cancelled; the cancel goes to
                        // FileDownloader with the URI, the current time and the open cache file
                        // name, and needs a bound cache service to read the status.
                        if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.currentCache.getStatus(uri);
                            // Cancel a queued or running download
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            // Both ids play the chosen track, as a list click does.
            case 15:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause only applies when the service holds this playlist and the chosen row
                    // is its current track; a pause for any other row is ignored.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    // Stop follows the same rule: only the current track of the service's matching
                    // playlist.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // The current track is rewound to 0 in the player and its cache record set to
                    // progress 0 and STOPPED; any other track only has its cache record reset, and
                    // only with a bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0, CacheItem.CacheStatus.STOPPED);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0, CacheItem.CacheStatus.STOPPED);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Removes the cached copy, directly through the bound cache service or by
                    // starting it with a DELETE intent.
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install, so there is nothing to ask.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // hides the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen for
     * this package; onActivityResult handles request code 50 when it returns, while Cancel or
     * dismissing clears the pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradavik.kamenrider.wallpapers.imdev"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onButtonClickListener, onCancelListener);
    }

    /**
     * Runs the chosen action at once if storage write permission is held; otherwise asks for it,
     * through a rationale dialog when Android says to explain, with the action type as request
     * code so onRequestPermissionsResult can finish it.
     */
    private void requestSoundPermission(final int type, final int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode still equals type here unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audioplayer_1601478879_a3388383f4.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onButtonClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action has run, so nothing stays pending.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone; each failure shows a toast and returns. A passing item is handed to
     * SetRingtoneService with the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // by back or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused so fast repeated messages replace the text shown instead of queueing;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Create toast but do not show it yet
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views looked up lazily by the setters; seekBar and trackTitleView are cleared in onStop and
     * found again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * A color of -1 means take the toolbar theme's text color, or keep the previous accent when
     * there is no toolbar theme. The inactive color is the toolbar theme's secondary text color,
     * falling back to the accent. Mode indicators are painted inactive here, and
     * updateModeIndicators later tints the active ones.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;

        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    // Dialog status
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved in onSaveInstanceState and restored after the
     * dialog lays out.
     */
    int trackInfoScrollY;

    // Track info page data
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info retrieval task data
    AudioItem pendingInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status could not be read; volatile because it is written in the
     * lookup callback and read by isNewUri.
     */
    volatile String lastBadUri;

    /**
     * Builds the share text for a track as "Title (album, artist, year)" with empty parts left
     * out, then the URI for remote tracks, all wrapped in the "listening to" string. Example:
     * title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a
     * title the URI alone is used; with neither, an unwrapped empty string is returned for the
     * caller's fallback.
     */
    private String describeItem(AudioItem item) {
        String entity = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // "Title (album, artist, year)"
                    String details = title + " (";

                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    entity = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    entity = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                entity = item.uri;
            }
        }
        return entity.length() > 0 ? getString(R.string.listening_to, entity) : entity;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audioplayer_1601478879_a3388383f4_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist track with the files on storage
     * and the player's current state, off the UI thread, and returns a Boolean telling
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1601478879_a3388383f4 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads activity fields from the background thread; the loop checks isCancelled
            // between tracks so onStop and a new sync can stop it.
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts, since only the existence of cached files is checked.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean online = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean audioServicePlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // track of this list is treated as current.
                    AudioItem currentItem = audioServicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getTrackCount();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean isCurrentItem;
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            // URIs are normalised and compared without case, so one track spelled
                            // two ways still counts as current.
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }

                        if (activity.audioCacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                            // Check whether the cache file still exists
                            if (cacheItem.downloaded) {
                                if (!(storageMounted && activity.cacheFileExists(cacheItem.localPath))) {
                                    activity.audioCacheService.setPresent(itemUrl, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageMounted && activity.cacheFileExists(cacheItem.localPath)) {
                                    activity.audioCacheService.setPresent(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads only start while online and only for downloadable
                            // non-stream tracks.
                            if (online && (status == CacheItem.CacheStatus.QUEUED)) {
                                // Start queued downloads
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING)
                                    && (!audioServicePlayingPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; this marks a change on every sync
                        // while a track is current.
                        if (audioServicePlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(itemUrl,
                                        activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                                                CacheItem.CacheStatus.PLAYING);
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked, using the same rules as
                    // above; play states are left as they are.
                    int count = activity.playlist.getTrackCount();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        if (activity.audioCacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                            // Check whether the cache file still exists
                            if (cacheItem.downloaded) {
                                if (storageMounted && activity.cacheFileExists(cacheItem.localPath)) {
                                    continue;
                                }
                                activity.audioCacheService.setPresent(itemUrl, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && activity.cacheFileExists(cacheItem.localPath)) {
                                    activity.audioCacheService.setPresent(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled tasks and unchanged caches leave the list alone.
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts bringing the cache records of the playlist's tracks up to date, once both the
     * playlist and the cache service are there; a sync still running is replaced.
     */
    private void startCacheSync() {
        if ((playlist != null) && (audioCacheService != null)) {
            // cancel(true) also interrupts the worker; the old task stops at its next isCancelled
            // check, so at most one sync keeps writing.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean cacheFileExists(String path) {
        // Null or empty paths count as missing. Cache paths are full paths; without the cache
        // service the file also counts as missing.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Moves the seek bar and current-time text once per second while the service is playing; each
     * run re-posts itself only while isPlaying is true, so pausing ends the loop and
     * refreshPlaybackState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMilliseconds = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known, which is shown as
                    // 0:00.
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTimeText(TimeFormatter.format(currentMilliseconds));
                    } else {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is always updated, even when the view cannot be found, because it is saved for
     * rotation and compared against the "no track" string elsewhere.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows when the service is on this screen's playlist; exactly one
        // of the two buttons is visible after each call.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds a playlist matching this screen's, whether or not audio is
     * playing at the moment.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Returns false if the given URL is null or is the one that failed last time
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * SHUFFLE keeps the current icon tinted with the accent; SEQUENTIAL and any other mode restore
     * the shuffle icon tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;

            // ONE_TRACK swaps in the repeat-one icon; OFF, ALL_TRACKS and other modes use the
            // plain repeat icon, with accent tint for the active modes and inactive tint for OFF.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the screen's playlist, reshuffling it on SHUFFLE, and to the service's
     * playlist, then updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOrderCopied = false;
                if (playlist != null) {
                    Playlist fromPlaylist = playlist;
                    if (fromPlaylist != null && fromPlaylist.shuffleOrder != null) {
                        // The screen's shuffle order is copied to the service's playlist when
                        // sizes match or the service's list is empty, so both step through one
                        // order; otherwise the service shuffles on its own.
                        if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 ||
                                fromPlaylist.shuffleOrder.size() == audioServicePlaylist.items.size()) {
                            audioServicePlaylist.shuffleOrder = new ArrayList<>(fromPlaylist.shuffleOrder);
                            shuffleOrderCopied = true;
                        }
                    }
                }
                if (!shuffleOrderCopied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlaybackModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before getShuffleMode reads
                // it back.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlaybackModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPlaybackModePreferences();
        // A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPlaybackModePreferences();
        // A missing key yields OFF; an unknown stored name throws, as for the shuffle mode.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The stored preference wins whenever the preferences file is available; the playlist, then
     * the service, then SEQUENTIAL are only consulted when it is not.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private SharedPreferences getPlaybackModePreferences() {
        // One file for both mode keys, so the modes are shared by every screen that reads this
        // file name.
        return getSharedPreferences("com.bradavik.kamenrider.wallpapers.imdev.AudioActivity", Context.MODE_PRIVATE);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes from the playlist manager (loaded from its JSON file or
     * expanded) instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once both service and playlist are ready; cleared after
     * one attempt.
     */
    private boolean needsAutoPlay;
    private boolean retainingConfig;
    /**
     * Set when refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu picks it up.
     */
    private boolean refreshRunning;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept; only managed playlists can be refreshed.
     */
    private boolean needRefresh;
    private int toolbarColor;
    private String statusText;

    // The current playlist
    private Playlist playlist;
    private AudioCacheApi pendingLoadTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given age limit in
     * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1601478879_a3388383f4_PlaylistManager.class);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME",
                "Audioplayer_1601478879_a3388383f4_playlist.json");
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private AudioService audioService;

    /**
     * Finishes a lookup: clears the task state and posts the UI work to the handler, which removes
     * the progress dialog and either shows a failure toast for a null result or fills the fields
     * and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadedAudio loadedAudio) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A failed lookup has nothing to show.
                    if (loadedAudio == null) {
                        Toast.makeText(Audioplayer_1601478879_a3388383f4.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        return;
                    }
                    fillTrackInfo(item, loadedAudio);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Rotation is locked while the track info dialog is showing.
                    lockScreenRotationCompat();
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Fixes the orientation to the one in use. Example: landscape with rotation 270 becomes
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE, portrait with rotation 0 becomes
     * SCREEN_ORIENTATION_PORTRAIT; the rotation is the one read in onCreate.
     */
    void lockScreenRotationCompat() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean reversed = displayRotation == Surface.ROTATION_180 || displayRotation == Surface.ROTATION_270;
        setRequestedOrientation(landscape
                ? (reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                : (reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    /**
     * Returns orientation control to the system when the info dialog closes.
     */
    void unlockScreenRotationCompat() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void fillTrackInfo(AudioItem item, LoadedAudio loadedAudio) {
        String shoutcastInfo;

        // LoadedAudio.empty() is compared by identity and means there is no metadata. The title
        // then adds the loaded title after a blank line. A stream shows its station's status,
        // where a non-zero status reads as online.
        if ((loadedAudio != null) && (loadedAudio != LoadedAudio.empty())) {
            String delim = System.getProperty("line.separator");
            // Example: item title "Track" with a loaded title "Live Show" gives "Track", two line
            // separators, then "Live Show"; an empty loaded title leaves just "Track".
            trackInfoTitle = (loadedAudio.getTitle().length() > 0) ? item.title + delim + delim + loadedAudio.getTitle() : item.title;

            // For streams, five lines follow: online or offline, current and unique listeners,
            // peak, maximum and bitrate; non-streams get no status section.
            shoutcastInfo = !item.type.isStream() ? "" : getString(loadedAudio.status != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline) + delim
                    + getString(R.string.metadata_current_listeners,
                        loadedAudio.currentListeners, loadedAudio.uniqueListeners) + delim
                    + getString(R.string.metadata_peak_listeners, loadedAudio.peakListeners) + delim
                    + getString(R.string.metadata_max_listeners, loadedAudio.maxListeners) + delim
                    + getString(R.string.metadata_bitrate, loadedAudio.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year come from the track's tags. Without them they are cleared, so
        // those sections stay hidden in the dialog.
        TrackInfo trackInfo = (loadedAudio != null) ? loadedAudio.trackInfo : null;
        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Besides controls and list set-up, decides where the playlist comes from: a running
        // manager load is left to finish, a managed playlist is loaded from file, and otherwise
        // one is built from the track resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1601478879_a3388383f4_activity_title);

        // The control bar is a ViewStub; it is inflated with the music_controls layout, and
        // setInflatedId(View.NO_ID) lets the inflated layout keep its own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code dereferences it without checks.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }

        boolean loadingTrackInfo;

        if (savedInstanceState != null) {
            // Restore dialog state
            loadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadingTrackInfo;

            // Restore track info task state
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                loadingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restore progress state
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadingTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        needsAutoPlay = false;

        // A load already running in the manager is not started twice; its result arrives through
        // the receiver registered in onStart.
        if (!Audioplayer_1601478879_a3388383f4_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;

                // A track info dialog or lookup that is open or in progress passes an age limit of
                // 0 instead of 24 hours.
                loadPlaylist(((!showingTrackInfo) && (!loadingTrackInfo)) ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audioplayer_1601478879_a3388383f4/playlist_13";
                builder.state = Playlist.Builder.State.PENDING;
                Resources resources = getResources();
                String[] filenames = resources.getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_files);
                String[] titles = resources.getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.PENDING;
                // The four arrays are parallel: entry i of each describes track i, and only equal
                // lengths produce items, otherwise items stay null. Breaking out of the block
                // skips the timestamp and DONE state.
                buildItems: {
                    if (filenames != null && titles != null && descriptions != null && trackTypes != null
                            && filenames.length == titles.length && filenames.length == descriptions.length
                            && filenames.length == trackTypes.length) {
                        builder.items = new ArrayList<>(filenames.length);
                        for (int i = 0, count = filenames.length; i < count; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break buildItems;
                            }
                            String fileUrl = filenames[i];
                            // Track type strings must be AudioItem.MediaType constant names, or
                            // valueOf throws.
                            AudioItem.MediaType trackType = AudioItem.MediaType.valueOf(trackTypes[i]);
                            AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                            audioItemBuilder.uri = fileUrl;
                            audioItemBuilder.title = titles[i];
                            audioItemBuilder.description = descriptions[i];
                            audioItemBuilder.type = trackType;
                            AudioItem audioItem = audioItemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start computes the flags here; after rotation they came from the saved
            // state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audioplayer_1601478879_a3388383f4_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; when the service is
     * missing or on another playlist, everything is reset to the idle "no track" look.
     */
    private void refreshPlaybackState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title only replaces a title that is missing or says "no
                    // track", or when the title view was cleared, so a track title or error
                    // message already shown is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String positionStr;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionStr = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }

                    setCurrentTimeText(positionStr);

                    int totalDuration = audioService.getDuration();
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    // One progress loop at a time: a pending run is dropped before posting again.
                    seekBar.removeCallbacks(progressRunnable);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while it holds this playlist; the time text
                // follows the thumb either way. Programmatic progress changes are ignored through
                // the fromUser flag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar view) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar view) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTitleBlink();

                // Rows lose their play markers, so the list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the screen's playlist and the service's differ, the new one is only handed over when
        // it matches the service's playlist. Then the service's current track is looked up in the
        // new list, first by item equality and then by URI ignoring case. Example: the service
        // plays the track at index 3 and its URI sits at index 5 in the new list, so index 5
        // becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                Playlist ownPlaylist = this.playlist;
                boolean isSamePlaylist = true;
                // Two different objects count as the same playlist only when name, id, source,
                // folder, modes, timestamp, version, items and shuffle order all match.
                if (ownPlaylist != currentPlaylist) {
                    isSamePlaylist = ownPlaylist != null &&
                            ObjectsCompat.equals(currentPlaylist.name, ownPlaylist.name) &&
                            ObjectsCompat.equals(currentPlaylist.id, ownPlaylist.id) &&
                            ObjectsCompat.equals(currentPlaylist.source, ownPlaylist.source) &&
                            ObjectsCompat.equals(currentPlaylist.folder, ownPlaylist.folder) &&
                            ObjectsCompat.equals(currentPlaylist.shuffleMode, ownPlaylist.shuffleMode) &&
                            ObjectsCompat.equals(currentPlaylist.timestamp, ownPlaylist.timestamp) &&
                            ObjectsCompat.equals(currentPlaylist.repeatMode, ownPlaylist.repeatMode) &&
                            ObjectsCompat.equals(currentPlaylist.version, ownPlaylist.version) &&
                            ObjectsCompat.equals(currentPlaylist.items, ownPlaylist.items) &&
                            ObjectsCompat.equals(currentPlaylist.shuffleOrder, ownPlaylist.shuffleOrder);
                }

                if (!isSamePlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // A stored index that still points at the service's current item is kept;
                    // otherwise -1 starts the search, and -1 left after it means no index is set.
                    if ((index == -1) || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            // Find the current track first by item, then by URI
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, then replaces the
                // service's playlist with the start position reset.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll, starts a cache sync, then
     * handles pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay only starts when the service is stopped, or paused on another playlist,
                // so it never interrupts audio that is playing; autoPlayTrack is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track and without needsAutoPlay there is nothing to start.
                if (!needsAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playing the first track after loading the playlist
                    playTrackAt(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Seeds the manager's slot with an empty playlist carrying name, modes and owner, then asks
     * the manager to fill it from the four track arrays and save it to the JSON file; the result
     * returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1601478879_a3388383f4_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audioplayer_1601478879_a3388383f4/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audioplayer_1601478879_a3388383f4_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1601478879_a3388383f4_track_files);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1601478879_a3388383f4_track_titles);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1601478879_a3388383f4_track_descriptions);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1601478879_a3388383f4_track_types);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME",
                "Audioplayer_1601478879_a3388383f4_playlist.json");
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu is not built yet,
     * refreshRunning defers this to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRunning = false;
        } else {
            // Show progress once the menu item exists
            refreshRunning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRunning = false;
    }

    /**
     * The list position comes from this activity's own preferences and defaults to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible (-1), together
            // with the playlist's player state and current index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and dismissal clear the flag and release the rotation lock
                            // taken in showTrackInfo.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                                unlockScreenRotationCompat();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                unlockScreenRotationCompat();
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next lookup
                        // builds a fresh one and onPrepareDialog runs again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        if (dialogType == DIALOG_TRACK_INFO) {
            // The dialog can be restored after rotation before state is ready; nothing is filled
            // unless the flag and the inflated view are both set.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView;
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a posted runnable because the new text has no
                    // height until layout has run.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (dialogType == DIALOG_GETTING_TRACK_INFO) {
            // Because managed dialogs are shown again after rotation, this also restarts a lookup
            // whose item was restored in onCreate.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose URI matches lastBadUri is not fetched again. Its info is
                    // shown empty instead.
                    if (isNewUri(item.uri)) {
                        pendingInfoItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onComplete(LoadedAudio loadedAudio) {
                                // A stream whose status page could not be read is not asked again.
                                if (loadedAudio == null) {
                                    lastBadUri = item.uri;
                                }
                                showTrackInfo(item, loadedAudio);
                            }
                        };

                        LoadTrackInfoTask task = new LoadTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream already known to fail shows the dialog with empty metadata instead
                    // of being queried.
                    showTrackInfo(item, LoadedAudio.empty());
                    return;
                }

                pendingInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onComplete(LoadedAudio loadedAudio) {
                        showTrackInfo(item, loadedAudio);
                    }
                };

                // Assets are read through a file descriptor from the app's assets; other
                // non-stream tracks go to StreamTrackInfoTask with their URI.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item URI, for example
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3"; without a folder the
                        // URI is used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, LoadedAudio.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item to look up, so the progress dialog is removed once this call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ids for the managed dialogs in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private static String analyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1601478879_a3388383f4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens that may act as this one's parent, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared resolver with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUri);

        // Remember whether we're displaying track information
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only taken while the dialog is open; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve status text so that it can be shown after rotation
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list position and playlist state each time the screen leaves the foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) &&
                !Audioplayer_1601478879_a3388383f4_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding exists from the bindService call on, even before it connects, so a pending
        // bind is unbound too.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped and the progress loop removed so nothing updates the screen while
        // it is stopped.
        trackTitleView = null;
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Puts the playlist in the manager's static slot, then asks the manager to save it; the
     * manager reads the slot, so this order must hold.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1601478879_a3388383f4_PlaylistManager.class);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME",
                "Audioplayer_1601478879_a3388383f4_playlist.json");
        Audioplayer_1601478879_a3388383f4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not outlive the screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the screen's playlist to the service and plays its current
                // index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service; otherwise
            // only the screen's current index moves and the list redraws its highlight.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Toggles between sequential and shuffled; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            // Start the audio service and bind to it
            Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started; it opens the cache on connection.
        if (!cacheServiceBound) {
            // The bind result is stored as the flag, so a bind that fails is tried again at the
            // next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.broadcast.STATE_CHANGED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, so the controls start out idle until
        // onServiceConnected refreshes them.
        refreshPlaybackState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem menuItem = shuffleModeMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeItemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatModeMenu.findItem(repeatModeItemResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including for request codes passed to the
        // base class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    /** Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareView = menu.findItem(R.id.share);
            if (shareView != null) {
                shareView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareView != null) {
                    shareView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareView.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content area again when the base class signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat modes can only be set from the menu when a playlist exists; without one
                // the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text: the service's now-playing text when ready and not "no track",
                // followed by the URI for remote tracks; otherwise the description of the
                // playlist's current track; failing both, "listening to" with the app name.
                String shareText = "";
                if (audioService != null && audioService.isReady()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, PreferenceReader.getName(this, themeResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle changes report false so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission; if
        // access is now allowed, the remembered action continues to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base activity's content set-up.
        setContentView(R.layout.audio_main);
    }
}
