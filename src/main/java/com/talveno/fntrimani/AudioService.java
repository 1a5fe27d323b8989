/*
 * A MediaPlayer is created for each track in play and prepared asynchronously. It is released
 * before the next track, on stop, on error and in onDestroy. Each start intent selects an action,
 * and every state change goes through setState, which mirrors the state into the playlist and
 * broadcasts it. A PLAY for an unknown playlist is parked in loadingPlaylistId, startIndex and
 * autoStart; the static onPlaylistLoaded or onPlaylistExpanded, called from another thread through
 * instance, settle it on the main thread. On completion the playlist decides whether another track
 * follows.
 */
package com.talveno.fntrimani;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it for its state and send
 * it the PLAY, PAUSE, STOP, PREV and NEXT actions as start intents; it reports every change in
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, 
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * The running service, so that the playlist manager's worker thread can hand it a playlist
	 * through the static methods.
	 */
	private static volatile AudioService instance;

	/** The track that plays once the playlist awaited by autoStart is handed over. */
	int startIndex;

	/**
	 * Created on the main thread, where the service is constructed, so posted work runs where the
	 * player lives.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/** Set while a PLAY waits for the saved playlist named by loadingPlaylistId. */
	private boolean autoStart;
	private String loadingPlaylistId;
	private MediaPlayer player;
	private AudioItem currentItem;
	/** The current track plays from the network, not from an asset or the audio cache. */
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from the last start intent that carried PLAYER_TYPE and echoed in every state
	 * broadcast; 0 until then.
	 */
	private int playerType;

	/**
	 * Called on the manager's worker thread. The play is posted to the main thread, where the
	 * player and its callbacks live.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// The volatile field is read once into a local; when no service is running, the playlist
		// is dropped.
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public final void run() {
					service.startLoaded(playlist);
				}
			});
		}
	}

	/**
	 * A playlist rebuilt from the screen's arrays instead of loaded means the saved playlist of
	 * that id did not come, so a play waiting for it ends.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Only a playlist with the awaited id ends the wait; any other id leaves
					// autoStart set.
					if (playlist != null && ObjectUtils.equal(service.loadingPlaylistId, playlist.id)) {
						service.autoStart = false;
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published for the static methods; onDestroy clears it only when no newer instance has
		// replaced it.
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent or no action, none of the branches below runs.
		String action = intent != null ? intent.getAction() : null;
		if (intent != null && intent.hasExtra("com.talveno.fntrimani.extra.PLAYER_TYPE")) {
			playerType = intent.getIntExtra("com.talveno.fntrimani.extra.PLAYER_TYPE", 0);
		}
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			// PAUSE in any other state is ignored, e.g. while Preparing.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			// PREV and NEXT play from the playlist's new current index; without a playlist they
			// are ignored.
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY naming a playlist the service does not hold sends the intent that loads the saved
	 * playlist, and the track plays when onPlaylistLoaded hands it over. A PLAY of the paused
	 * track resumes it.
	 */
	private void onPlay(Intent intent) {
		int index = intent.getIntExtra("com.talveno.fntrimani.extra.TRACK_INDEX", 0);
		String playlistId = intent.getStringExtra("com.talveno.fntrimani.extra.PLAYLIST_ID");
		// A PLAY without PLAYLIST_ID uses the playlist already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(
				"com.talveno.fntrimani.extra.PLAYLIST_LOAD_INTENT");
			// Without a load intent the request is dropped.
			if (loadIntent != null) {
				loadingPlaylistId = playlistId;
				startIndex = index;
				autoStart = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
					// autoStart is cleared when the send fails, so a later load of that playlist
					// does not start playing.
					autoStart = false;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// E.g. paused on index 2, a PLAY for index 2, or for any index with the same normalised
		// URL, resumes from the current position, while a PLAY for index 3 starts track 3 afresh.
		if (state == PlaybackState.Paused && AudioItem.matches(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
		} else {
			play(index);
		}
	}

	private void startLoaded(Playlist loaded) {
		// The loaded playlist is used only while a play waits for that very id; a late or
		// unrelated load is ignored.
		if (autoStart && loaded != null && ObjectUtils.equal(loadingPlaylistId, loaded.id)) {
			autoStart = false;
			setPlaylist(loaded);
			play(startIndex);
		}
	}

	/**
	 * Makes the track at index current and starts preparing it; asset tracks are opened from the
	 * app's assets under the playlist's folder, others by their address.
	 */
	private void play(int index) {
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// A null item, such as for an index the playlist lacks, leaves playback stopped.
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		broadcast(new Intent("com.talveno.fntrimani.broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// A track downloaded into the screen's audio cache plays from its file.
		AudioCacheMap cache = AudioCacheService.getCacheMap(Audio466822.CACHE_FILENAME);
		// An empty path names no existing file, so cached is false when the map lacks the URI or
		// its file was removed.
		String path = cache != null && cache.isCached(currentItem.url) ? cache.getPath(currentItem.url) : "";
		boolean cached = new File(path).exists();
		// streaming is true only for a remote track without a cached file.
		streaming = currentItem.isRemote() && !cached;
		try {
			if (currentItem.isAsset()) {
				String filename = currentItem.url;
				// E.g. folder "pl1" and url "a.mp3" open the asset pl1/a.mp3; a null or empty
				// folder opens a.mp3 at the assets root.
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					filename = playlist.folder + "/" + filename;
				}
				AssetFileDescriptor fd = getAssets().openFd(filename);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor is closed once setDataSource returns, whether it succeeded or
					// threw.
					fd.close();
				}
			} else {
				// A cached file plays from its path; any other non-asset plays from its address.
				player.setDataSource(cached ? path : currentItem.url);
			}
		} catch (IOException e) {
			e.printStackTrace();
			fail();
			return;
		}
		// Preparing is broadcast before prepareAsync; onPrepared or onError reports the outcome
		// later.
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void stop() {
		releasePlayer();
		// Stopping also ends the started service.
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * The track is left stopped, and the ERROR broadcast comes after the state change so that the
	 * message is what stays on screen.
	 */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent("com.talveno.fntrimani.broadcast.ERROR");
		// currentItem is the track that failed; fail runs only after play has set it.
		intent.putExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE", 
			getString(R.string.error_playing_track, currentItem.title));
		broadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		// The copy in the playlist lets code that holds only the playlist read the state.
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent("com.talveno.fntrimani.broadcast.STATE_CHANGED");
		intent.putExtra("com.talveno.fntrimani.extra.STATE", newState.name());
		intent.putExtra("com.talveno.fntrimani.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as preparation ends, and the title broadcast follows the state
		// change.
		mp.start();
		setState(PlaybackState.Playing);
		Intent intent = new Intent("com.talveno.fntrimani.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.talveno.fntrimani.extra.NOW_PLAYING_TEXT", currentItem.title);
		broadcast(intent);
	}

	/**
	 * The playlist's repeat mode and shuffle order say what follows; after the last track with
	 * repeat off, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// advance moves the current index and returns false when nothing follows.
		if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent("com.talveno.fntrimani.broadcast.POSITION_CHANGED");
		// getPosition gives -1 unless the state is Playing or Paused.
		intent.putExtra("com.talveno.fntrimani.extra.SEEK_POSITION", getPosition());
		broadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// The playlist takes on the service's current state, so it holds it at once, without
		// waiting for the next change.
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * Only a paused track holds the service: a new play is welcome in any other state.
	 */
	public boolean isActive() {
		return state != PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	/**
	 * A track is loaded in the player: preparing, playing or paused.
	 */
	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	public String getTrackTitle() {
		return hasTrack() ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * In seconds, or -1 until the track is prepared.
	 */
	public int getPosition() {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// Milliseconds are cut to whole seconds, e.g. 61999 ms gives 61.
			return player.getCurrentPosition() / 1000;
		}
		return -1;
	}

	/**
	 * In seconds, or -1 until the track is prepared.
	 */
	public int getDuration() {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// Same guard as getPosition: the player is asked only once prepared.
			return player.getDuration() / 1000;
		}
		return -1;
	}

	/**
	 * POSITION_CHANGED follows once the player has moved.
	 */
	public void seekTo(int seconds) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// E.g. 90 becomes 90000 ms; a seek while Preparing or Stopped is ignored.
			player.seekTo(seconds * 1000);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist the mode is not stored, and getRepeatMode reports OFF.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * onStartCommand compares the incoming action with these fixed strings.
	 */
	public String getPlayAction() {
		return "com.talveno.fntrimani.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.talveno.fntrimani.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.talveno.fntrimani.audio.action.STOP";
	}

	public String getPrevAction() {
		return "com.talveno.fntrimani.audio.action.PREV";
	}

	public String getNextAction() {
		return "com.talveno.fntrimani.audio.action.NEXT";
	}
}
