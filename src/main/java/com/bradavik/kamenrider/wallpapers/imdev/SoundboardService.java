/*
 * Plays soundboard audio on top of AudioService by turning start intents into play, pause, skip,
 * stop, rewind, URL playback and conditional pause or resume calls, chosen by the intent's action
 * string. Audio focus is requested as transient with ducking: on Android O and later it goes
 * through one cached AudioFocusRequest, and on earlier versions through the legacy call. Either
 * way the outcome is tracked in focusState. onCreate registers a receiver for becoming-noisy
 * broadcasts, which feeds a pause intent back into onStartCommand, and onDestroy unregisters it.
 * Once the player is prepared, the service marks itself playing, shows a notification and starts
 * playback.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * The base-class hooks from here through onSourceChanged have empty bodies, so track info,
	 * skip, rewind, start, stop and source-change events do no extra work in this subclass.
	 */
	@Override
	protected final void onTrackInfo(String key, long value) {
	}
	
	@Override
	protected final void onTrackSkipped() {
	}
	
	@Override
	protected final void onTrackRewound() {
	}
	
	@Override
	protected final void onPlayStarted() {
	}
	
	@Override
	protected final void onPlayStopped() {
	}
	
	@Override
	protected final void onSourceChanged(String s) {
	}
	
	/**
	 * Together with getAudioStream, this describes the output as media to both the attribute-based
	 * and the stream-based audio APIs.
	 */
	@Override
	final int getAudioUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}
	
	@Override
	final void play(Intent intent) {
		// Restart from the beginning if already playing and the player can seek.
		if(playbackState == PlaybackState.Playing && player != null &&
				player.supports(AudioPlayer.MediaFeature.SEEK_TO)) {
			player.seekTo(0);
		}
		
		// The base play still runs after the optional seek, so the same intent is handled either
		// way.
		super.play(intent);
	}
	
	@Override
	final AudioFocusRequest getFocusRequest() {
		// The request is built once and reused, so abandonFocus hands over the same object that
		// requestFocus used.
		if(focusRequest == null) {
			// setWillPauseWhenDucked(true) tells the system that this service handles ducking
			// itself instead of having its volume lowered automatically.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).
						setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
		}
		
		return focusRequest;
	}
	
	@Override
	final void abandonFocus() {
		// focusState drops to NoFocus only when the helper reports success, so a failed abandon or
		// a null helper leaves it Focused and a later call tries again.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(focusState == FocusState.Focused) {
				if(focusHelper != null && focusHelper.abandonFocus(getFocusRequest())) {
					focusState = FocusState.NoFocus;
				}
			}
		}
		else {
			if(focusState == FocusState.Focused) {
				if(focusHelper != null && focusHelper.abandonFocusLegacy()) {
					focusState = FocusState.NoFocus;
				}
			}
		}
	}
	
	@Override
	final void requestFocus() {
		// No request is made while already Focused, so repeated play calls do not stack requests,
		// and the state becomes Focused only when a request is granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(focusState != FocusState.Focused) {
				if(focusHelper != null && focusHelper.requestFocus(getFocusRequest())) {
					focusState = FocusState.Focused;
				}
			}
		}
		else {
			if(focusState != FocusState.Focused) {
				if(focusHelper != null && focusHelper.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					focusState = FocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final int getAudioStream() {
		return AudioManager.STREAM_MUSIC;
	}
	
	@Override
	public final String getPlayAction() {
		// These action strings must match the ones compared in onStartCommand; the PAUSE string is
		// also written out directly in noisyReceiver.
		return "com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.REWIND";
	}
	
	// Cached audio focus request.
	protected AudioFocusRequest focusRequest = null;
	
	// Listens for a noisy audio event from headphones.
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Builds a PAUSE intent with the IGNORE_PAUSE_IF_STOPPED extra set to true and passes
			// it straight to onStartCommand in-process, rather than starting the service again.
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Pause the music.
				Intent pauseIntent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.IGNORE_PAUSE_IF_STOPPED", true);
				
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	/**
	 * Each bind returns a new ServiceBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Use the binder to expose the service to the activity.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Register for loosing any headphones
		try {
			// Any exception here is swallowed, and the service then runs without reacting to
			// headphone disconnection.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception ex) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregister for the headphones state.
		try {
			// The catch covers unregistering a receiver that was never registered, which throws
			// IllegalArgumentException, for example when registration in onCreate failed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ex) {
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		// Mark application as started.
		setPlaybackState(PlaybackState.Playing);
		
		// Show the notification.
		showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		
		// Playback starts only after the state and notification have been updated.
		startPlayer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unrecognized actions fall through without doing anything; putting the
		// constant first in each equals check keeps a null action from throwing.
		if(intent != null) {
			String action = intent.getAction();
			if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PLAY".equals(action)) {
				// Start song playing.
				play(intent);
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PAUSE".equals(action)) {
				// Stop the song from playing.
				pause(true);
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.SKIP".equals(action)) {
				skip();
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.STOP".equals(action)) {
				// Kill it.
				stop();
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.URL".equals(action)) {
				// Set the source and play.
				playUrl(intent);
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				// Pause the aplication if its playing.
				pauseIfPlaying();
			}
			else if("com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				// Play the application if its paused.
				playIfPaused(intent);
			}
		}
		
		// With START_NOT_STICKY, if the process is killed the service is not recreated until a new
		// start intent arrives.
		return Service.START_NOT_STICKY;
	}
}
