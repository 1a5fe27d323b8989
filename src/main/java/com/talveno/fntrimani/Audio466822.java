/*
 * Runs one audio playlist screen: a track list, a control bar and per-track menus, all driven
 * through a bound AudioService that plays and an AudioCacheService that tracks downloads. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it,
 * so service calls and broadcasts only reach the screen while it is started. The playlist is
 * either built directly from resource arrays or loaded and expanded by Audio466822_PlaylistManager
 * through intents, with the result coming back as PlaylistManagerReceiver broadcasts. The activity
 * and the service share the same Playlist object where possible, and shuffle and repeat modes are
 * kept in a shared preferences file so both sides and later launches agree. Track info runs in two
 * steps: progress dialog 3 starts a fetch task in onPrepareDialog, and the task's callback fills
 * the trackInfo fields and opens dialog 2.
 */
package com.talveno.fntrimani;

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
import android.content.pm.PackageManager;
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
 * Acts as the tap and long-press listener for PlaylistAdapter as well as the click listener for
 * the control bar, so a tapped row reaches playTrack and a long-pressed row reaches
 * populateTrackMenu. refreshAdapter passes this activity to the adapter for all three roles.
 */
public class Audio466822 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.OnTrackTapListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Given to every PlaylistBuilder here, both in onCreate and in expandPlaylist, so a list built
	 * from resources and one expanded by the manager carry the same id and can be matched with
	 * sameAs.
	 */
	protected static final String PLAYLIST_ID = "Audio466822/playlist_894351_367906_466822";
	/**
	 * The one file name used for every playlist manager request from this screen: load, save,
	 * expand-then-save, and the load intent packed into a download-then-play request.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio466822_playlist.json";
	/**
	 * The cache file that the cache service is switched to each time it binds to this screen. If
	 * the service was on another file, that file's map is stored and saved before the switch.
	 */
	protected static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * A second cache file that, unless the cache service has marked it as not found, is sent to
	 * AudioCacheLoader with MERGE_AND_DELETE when the cache service binds.
	 */
	protected static final String UNCACHE_FILENAME = "Audio466822_cache.dat";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. Passed as MAX_AGE_MILLISECS when loading the saved
	 * playlist from onCreate and onRestart. onCreate passes 0 instead while the track info dialog
	 * is showing or being restored.
	 */
	private static final long CACHE_EXPIRATION_MILLISECS = 24L * 60L * 60L * 1000L;	// 1 day

	private static boolean playerEnabled = true;

	/**
	 * Static, so one checker serves every instance of this screen. isParentReachable calls it with
	 * this activity and "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate finds this class in the activity class array. The share paths pass
	 * it to AppStrings.getName to build the fallback "listening to" text.
	 */
	int activityIndex = -1;
	/**
	 * Remembers which sound type was asked for (1 ringtone, 2 notification, 3 alarm) while a
	 * settings screen or permission prompt is open. The next field holds the track index. Both are
	 * -1 when nothing is pending and are reset on every path that finishes or abandons the
	 * request.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * The list this screen shows. It can be swapped for the service's own instance when sameAs
	 * matches on connect, or for the manager's current list when a load or expand broadcast
	 * arrives.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so a second onStart does not bind again before the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Receives the audio service once bound, then syncs the screen with whatever the service is
	 * already doing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Run before anything else, so the seek bar, times and buttons show the service's
			// state right away.
			refreshPlaybackUi();
			// A service that is paused on this same list makes the elapsed-time label blink, as
			// the Paused broadcast would.
			if (audioService != null && isPlayingPlaylist()
				&& AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist plist = audioService.getPlaylist();
				// A service with no list, or an empty one, is handed this screen's list but told
				// not to start on its own.
				if (plist == null || 0 == plist.size()) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When both lists are the same playlist, the service's instance is adopted so
					// the current index and playback state it holds show up in the rows. The
					// adapter is pointed at that instance too.
					if (playlist.sameAs(plist)) {
						playlist = plist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(plist);
						}
					}
				}
				// An AutoPlayTrack index from the launching intent wins over pendingAutoPlay. Both
				// are cleared after one use, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Redraws the shuffle and repeat icons from the stored modes, since the preferences
			// file may differ from what onCreate drew.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its reference, and onStop still
			// unbinds because serviceBindRequested stays set.
			serviceBound = false;
		}

	};

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the cache service, points it at this screen's cache file, may queue a merge, and
	 * then starts a cache sync pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			AudioCacheService cacheService = audioCacheService;
			if (CACHE_FILENAME.length() > 0) {
				// With a cache map already loaded and a different file current: if no file name
				// was set, it switches with true; otherwise the current map is stored under its
				// name and saved before switching with false, so the old file's data is written
				// out first. With no map loaded, it just switches with false.
				if (cacheService.cacheMap != null) {
					if (!CACHE_FILENAME.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.setCurrentFilename(CACHE_FILENAME, true);
						} else {
							AudioCacheService.putCache(cacheService.currentFilename, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.setCurrentFilename(CACHE_FILENAME, false);
						}
					}
				} else {
					cacheService.setCurrentFilename(CACHE_FILENAME, false);
				}
			}
			cacheService = audioCacheService;
			if (UNCACHE_FILENAME.length() > 0) {
				// The merge is skipped when the cache service has marked this file as not found,
				// or when it is already the current file.
				if (!AudioCacheService.hasNotFound(cacheService, UNCACHE_FILENAME)) {
					if (!UNCACHE_FILENAME.equals(cacheService.currentFilename)) {
						Intent intent = new Intent(cacheService, AudioCacheLoader.class);
						intent.putExtra("com.talveno.fntrimani.extra.FILENAME", UNCACHE_FILENAME);
						intent.putExtra("com.talveno.fntrimani.extra.MERGE_AND_DELETE", true);
						cacheService.startService(intent);
					}
				}
			}
			// A new sync task for each connection. It reconciles cache flags with the disk and the
			// player and is cancelled in onStop.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio466822.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped together with the binding.
			pendingLoader = null;
		}
	};

	private AudioCacheInterface pendingLoader;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spin is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the spin once the item is there. It is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private boolean pendingAutoPlay;
	private boolean retainingConfig;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved and
	 * restored across recreation and compared with the no_track string to decide whether a title
	 * may be overwritten.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private int toolbarColor;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while dialog 2 should be visible. The dialog's OK and cancel handlers clear it. It is
	 * saved as "ShowingTrackInfo", which makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Created once and reused by showToast, so quick mode changes replace the shown text rather
	 * than stacking new toasts.
	 */
	private Toast toast = null;
	/**
	 * Colors for the control bar. themeColor goes to the play, pause, prev and next buttons and
	 * the text views; tintColor goes to the shuffle and repeat indicators while they are off.
	 * applyThemeColors sets both.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * These four flags decide both whether populateTrackMenu adds the matching entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when Playlist.needsExpansion reports that the list comes from the playlist manager
	 * rather than straight from resources. It gates loading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item in the options menu. Saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every blink tick, so the elapsed-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The blink task sets the elapsed-time label's visibility from blinkVisible and then flips the
	 * flag. startBlinking schedules it with the blinker's interval.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. Each run reposts itself on the seek bar only
	 * if the service is still playing, so the loop stops by itself on pause or stop. A position of
	 * -1 means the service has none, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int trackSeconds = audioService.getPosition();
				if (trackSeconds != -1) {
					seekBar.setProgress(trackSeconds);
					setCurrentTime(TimeFormatter.format(trackSeconds));
				} else {
					seekBar.setProgress(trackSeconds);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
	 * either on service connect or in refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Text shown in the track info dialog. It is filled by fillStreamInfo or the metadata
	 * listener, read in onPrepareDialog, and saved in the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view. It is read from the view in onSaveInstanceState
	 * and applied again after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched. It is parceled as "GettingTrackInfo", so after
	 * recreation onPrepareDialog for dialog 3 starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataFetchTask infoTask;
	/**
	 * URL of the last live stream whose HTML fetch gave no info. That URL is not fetched again,
	 * and the dialog opens with empty info instead. It is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the fetch state at once, then on the handler's thread removes progress dialog 3,
	 * fills the info fields and opens dialog 2. The handler was created with the activity on the
	 * main thread, so the dialog work runs there.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.url);
				}
			});
		}
	}

	// Called from the track info callbacks: the three steps that close a fetch.
	static void resetTrackInfoScroll(Audio466822 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void clearInfoTask(Audio466822 audio) {
		audio.infoTask = null;
	}

	static void clearPendingItem(Audio466822 audio) {
		audio.pendingItem = null;
	}

	/**
	 * Builds the dialog text for a stream. With real info (not null, and not the TrackInfo.empty()
	 * instance by reference), a non-empty stream title goes under the item title after a blank
	 * line: item "Radio" and stream title "Song" give "Radio", an empty line, then "Song". A
	 * five-line server block is built from the online flag, listeners against capacity, peak,
	 * maximum and bitrate. Otherwise only the item title is set. Artist, album and year are
	 * cleared, so onPrepareDialog hides those sections.
	 */
	private void fillStreamInfo(AudioItem item, TrackInfo info) {
		String shoutcastText;
		if (info != null && info != TrackInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getTitle().length() > 0)
				? item.title
					+ lineSeparator
					+ lineSeparator
					+ info.getTitle()
				: item.title;
			shoutcastText =
				getString((info.online != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners, 
					info.currentListeners, info.listenerCapacity)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, info.maxListeners)
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			// The pending sound is applied only if the user actually granted write-settings access
			// on that screen. Otherwise the request is dropped.
			if (canWriteSettings()) {
				if (-1 != pendingRequestCode && -1 != pendingRequestArg) {
					setSoundWithPermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int code = view.getId();
			// Hands this list to the service and starts it at the list's current index, or at 0
			// when there is no list, with player type 0.
			if (code == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.talveno.fntrimani.extra.TRACK_INDEX", index);
					intent.putExtra("com.talveno.fntrimani.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (code == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass()));
				}
			} else if (code == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
			} else if (code == R.id.prev) {
				// When the service is playing this list it moves to the previous track itself.
				// Otherwise only this list's cursor moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, 
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (code == R.id.next) {
				// Same split as prev. With no service on this list, advance is called with MANUAL
				// so the list applies its own rules for a user skip.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (code == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle and shows the new state as a toast.
				if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (code == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// populateTrackMenu adds every entry with the track index as its item id and the action as
		// its group id, so id is the track and the group picks what to do.
		int id = item.getItemId();
		if (-1 == id) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Stores the chosen track and opens progress dialog 3. The actual fetch starts in
		// onPrepareDialog for that dialog.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(id);
				if (trackItem != null) {
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {

		case 1:
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. On Android M
			// and later, when settings cannot be written yet, the user is first asked to grant
			// that access.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			return true;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			return true;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			return true;

		case 4: {
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						// Builds "listening to" text from the track, with the app name as a
						// fallback, and opens the system share chooser as a plain-text
						// ACTION_SEND.
						String trackText = buildTrackText(trackItem);
						if (0 == trackText.length()) {
							trackText = getString(R.string.listening_to, 
								AppStrings.getName(this, activityIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}

		case 11: {
			// download, then play
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				// Only for tracks that are downloadable and are not live streams. Anything else
				// falls through to the final return true with no action.
				if (selectedItem != null 
					&& selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
					// The play intent is wrapped in a PendingIntent to be fired when the download
					// finishes. It carries the track index, player type 0, the playlist id, the
					// manager's action prefix, the title if there is one, and a pending load
					// intent for PLAYLIST_FILENAME. Both PendingIntents get request codes from
					// IdGenerator.nextId(); the system treats PendingIntents that differ only in
					// request code as separate.
					final int downloadRequestCode = IdGenerator.nextId();
					Playlist list = playlist;
					String pendingTitle = selectedItem.title;
					Intent playIntent = new Intent("com.talveno.fntrimani.audio.action.PLAY", 
						null, this, AudioService.class);
					playIntent.putExtra("com.talveno.fntrimani.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.talveno.fntrimani.extra.PLAYER_TYPE", 0);
					if (list != null) {
						playIntent.putExtra("com.talveno.fntrimani.extra.PLAYLIST_ID", list.id);
					}
					playIntent.putExtra("com.talveno.fntrimani.extra.PLAYLIST_MANAGER_PREFIX", 
						Audio466822_PlaylistManager.getActionPrefix());
					if (pendingTitle != null && !pendingTitle.isEmpty()) {
						playIntent.putExtra("com.talveno.fntrimani.extra.TITLE", pendingTitle);
					}
					Intent loadIntent = Audio466822_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.talveno.fntrimani.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(this, IdGenerator.nextId(), 
						loadIntent, 0));
					PendingIntent onDownloaded = PendingIntent.getService(this, 
						downloadRequestCode, playIntent, 0);
					if (onDownloaded != null) {
						// Uses the bound cache service directly when there is one. Otherwise it
						// starts AudioCacheService with a DOWNLOAD action that carries the same
						// URL, autoplay flag and completion intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.url, 
								false, true, onDownloaded);
						} else {
							Intent dispatchIntent = new Intent(
								"com.talveno.fntrimani.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), 
								AudioCacheService.class);
							dispatchIntent.putExtra(
								"com.talveno.fntrimani.extra.FROM_URI", 
								selectedItem.url);
							dispatchIntent.putExtra(
								"com.talveno.fntrimani.extra.AUTOPLAY", true);
							dispatchIntent.putExtra(
								"com.talveno.fntrimani.extra.AUTOPLAY_INTENT", 
								onDownloaded);
							startService(dispatchIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
						Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		}

		case 12: {
			// download for later
			if (playlist != null) {
				AudioItem laterItem = playlist.getItem(id);
				// Same eligibility test as download-then-play, but with AUTOPLAY false and no
				// completion intent.
				if (laterItem != null 
					&& laterItem.isDownloadable() 
					&& !laterItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(laterItem.url);
						return true;
					}
					Intent intent = new Intent("com.talveno.fntrimani.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), 
						AudioCacheService.class);
					intent.putExtra("com.talveno.fntrimani.extra.FROM_URI", 
						laterItem.url);
					intent.putExtra("com.talveno.fntrimani.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;
		}

		case 13: {
			// cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem cancelItem = playlist.getItem(id);
				if (cancelItem != null) {
					AudioCacheService cacheService = audioCacheService;
					String path = cancelItem.url;
					if (cacheService.cacheMap != null && path != null && path.length() > 0) {
						CacheItem.CacheState status = cacheService.cacheMap.getState(path);
						if (CacheItem.CacheState.QUEUED == status 
						|| CacheItem.CacheState.DOWNLOADING == status) {
							Intent intent = new Intent("com.talveno.fntrimani.FileDownloader.action.CANCEL", 
								null, cacheService.getApplicationContext(), 
								FileDownloader.class);
							intent.putExtra("com.talveno.fntrimani.extra.FROM_URI", path);
							intent.putExtra("com.talveno.fntrimani.extra.TIMESTAMP", 
								System.currentTimeMillis());
							intent.putExtra("com.talveno.fntrimani.extra.AUDIO_CACHE_FILENAME", 
								cacheService.currentFilename);
							cacheService.startService(intent);
							return true;
						}
					}
				}
			}
			return true;
		}

		// Both groups simply play the chosen track.
		case 14:
		case 15:
			playTrack(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// pause
			if (audioService != null && playlist != null 
				&& playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, 
					this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 17:
			// stop
			if (audioService != null && playlist != null 
				&& playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, 
					this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 18:
			// rewind
			if (audioService != null && playlist != null) {
				boolean modified = false;
				if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUrl(id), 0);
					}
					modified = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUrl(id), 0);
					modified = true;
				}
				if (modified) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19: {
			// delete cached file
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(id);
				if (deleteItem != null) {
					// Deletes through the bound cache service when there is one. Otherwise it
					// starts the service with a DELETE action for the URL.
					if (audioCacheService != null) {
						audioCacheService.delete(deleteItem.url);
						return true;
					}
					Intent removeIntent = new Intent("com.talveno.fntrimani.AudioCache.action.DELETE", 
						null, getApplicationContext(), 
						AudioCacheService.class);
					removeIntent.putExtra("com.talveno.fntrimani.extra.FROM_URI", 
						deleteItem.url);
					startService(removeIntent);
				}
			}
			return true;
		}

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio466822_activity_title);

		// With the inflated id set to NO_ID, the inflated controls keep the id given in their own
		// layout. If inflation yields nothing, the stub is hidden.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// These buttons are looked up only if not already cached, and all control-bar buttons
		// route their clicks to onClick.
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
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list's size does not depend on its contents, so the RecyclerView can skip full
		// relayouts when rows change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class's position in R.array.activity_000_classes by comparing fully qualified
		// names. For example, an entry "Audio466822" matches "com.talveno.fntrimani.Audio466822".
		// The index stays -1 when the class is not listed, and it is later used for
		// AppStrings.getName.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int n = 0; n < classNames.length; n++) {
				if (className.equals(prefix + classNames[n])) {
					index = n;
					break;
				}
			}
			activityIndex = index;
		}

		// Restores the track info dialog state and the refresh menu flags. restoringTrackInfo
		// becomes true if the dialog was open or a fetch was pending.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, before any service connection.
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// If the playlist manager is idle: an expandable list is loaded from its saved file (max
		// age one day, or 0 when track info is being shown or restored), and a plain list is built
		// at once from the four resource arrays, using the stored shuffle and repeat modes. If the
		// manager is busy, only the flags are set on a fresh start, and the refresh spinner runs
		// when it is expanding; the result arrives later as a broadcast.
		pendingAutoPlay = false;
		if (!Audio466822_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? CACHE_EXPIRATION_MILLISECS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_ID;
				builder.source = Playlist.PlaylistBuilder.BuilderSource.ASSETS;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio466822_track_files);
				String[] titles = resources.getStringArray(R.array.Audio466822_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio466822_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio466822_track_types);
				builder.setTracks(files, titles, descriptions, types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this);
				refreshNeeded = playlistExpandable;
			}
			if (Audio466822_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case 2: {
			// track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			return builder.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
		}

		case 3: {
			// getting track info
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and drops pendingItem, so it is not
			// restored. removeDialog makes the next showDialog(3) build a fresh dialog, which
			// again runs onPrepareDialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share is shown in the toolbar when there is room. The refresh item is kept only when a
		// refresh makes sense, and a spin requested earlier is started now that the item exists.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpin();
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
		AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch so its callback does not open dialogs on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink task posts itself again, so it is removed before the activity goes away.
		blinker.handler.removeCallbacks(blinker.task);
		blinker.running = false;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh:
		{
			// Saves the scroll position and playback state first, then asks the manager to expand
			// the list again. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast
			// arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.repeat_mode_off:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.share:
		{
			// Prefers the service's current title, unless it is the no_track text, and appends the
			// URL of a remote item. With no service track it uses this list's current item. If
			// both give nothing, it falls back to the app name.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (null != title && title.length() > 0) {
					String noTrack = getString(R.string.no_track);
					if (!title.equals(noTrack)) {
						text = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.url;
				}
			} else if (playlist != null && -1 != playlist.getCurrentIndex()) {
				text = buildTrackText(playlist.getCurrentItem());
			}

			if (0 == text.length()) {
				text = getString(R.string.listening_to, AppStrings.getName(this, activityIndex));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sharingIntent);

			handled = true;
			break;
		}

		case R.id.stop:
		{
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, 
					this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position and playback state in the activity's preferences so
		// refreshAdapter can scroll back later.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case 2: {
			// Each section's heading, underline and text are shown together when its field is
			// non-empty and hidden together otherwise. A missing title shows the
			// track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) 
						? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumUnderline = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearUnderline = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content.
							// Scrolling before layout would have no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case 3: {
			// This runs each time dialog 3 is prepared, including after recreation with a restored
			// pendingItem, so each preparation starts a new fetch for that item.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get an HTML status fetch unless the URL is the one that last
				// failed, in which case the dialog opens with empty info straight away. A null or
				// empty result records the URL as failed.
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								if (info == null || info == TrackInfo.empty()) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, info);
							}
						});
						infoTask = htmlTask;
						htmlTask.execute(item.url);
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
					break;
				}
				pendingItem = item;
				// For non-live tracks, the listener closes the progress dialog and fills album,
				// artist and year trimmed of spaces, or empty when null, with no server block.
				final MetadataFetchTask.MetadataListener listener = new MetadataFetchTask.MetadataListener() {
					@Override
					public void onMetadata(String album, String artist, String year) {
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoAlbum = album != null ? album.trim() : "";
						trackInfoArtist = artist != null ? artist.trim() : "";
						trackInfoYear = year != null ? year.trim() : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Asset tracks are opened from the APK, with the playlist folder prepended. For
				// example, folder "audio" and url "a.mp3" open "audio/a.mp3". After a restore the
				// playlist may still be loading, and the assets' root is tried.
				if (item.isAsset()) {
					StreamMetadataTask streamTask = new StreamMetadataTask(listener);
					infoTask = streamTask;
					try {
						String filename = item.url;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						// openFd throws an IOException when the asset cannot be opened this way.
						// The catch then clears the fetch state and shows the dialog with only the
						// title and description.
						streamTask.execute(getAssets().openFd(filename));
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, TrackInfo.empty());
								}
							});
						}
					}
					break;
				}
				// Tracks that are neither live nor assets have their URL read by a
				// ShoutcastFetchTask that reports through the same metadata listener.
				ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(listener);
				infoTask = fetchTask;
				fetchTask.execute(item.url);
			} else if (handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed again.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode, and below the stored
		// repeat mode, so the menus reflect the preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = submenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type that setSoundWithPermission passed on, so a granted
		// storage permission applies that type to pendingRequestArg. The pending pair is cleared
		// afterwards whatever the result.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built lists are refreshed on return. An EXPANDED status means the list is
		// expanded again, and SAVED means it is reloaded with the one-day limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio466822_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll position is read from the live view only while the info dialog shows.
		// Otherwise the last stored value is kept.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloaded here so a change made on another screen takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Binds with a START action and player type 0. BIND_AUTO_CREATE creates the service if
			// it is not running.
			Intent intent = new Intent("com.talveno.fntrimani.audio.action.START", null, 
				this, AudioService.class);
			intent.putExtra("com.talveno.fntrimani.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, matching onStop, which
		// unregisters and clears all three.
		if (null == audioReceiver) {
			IntentFilter filter = new IntentFilter("com.talveno.fntrimani.broadcast.STATE_CHANGED");
			filter.addAction("com.talveno.fntrimani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talveno.fntrimani.broadcast.POSITION_CHANGED");
			filter.addAction("com.talveno.fntrimani.broadcast.TRACK_CHANGED");
			filter.addAction("com.talveno.fntrimani.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.talveno.fntrimani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talveno.fntrimani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the disabled state until the service connects, because audioService may still be
		// from before.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves a manager-built list unless the manager is already saving or expanding, so its
		// latest state is on disk for the next start.
		if (playlistExpandable && !Audio466822_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was requested is undone too, though its connection has not come yet or
		// was lost, so the next start binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (null != audioReceiver) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again. A null trackTitleView
		// also lets refreshPlaybackUi take the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// -1 means no toolbar color was found, and the control bar's background is then left
		// alone.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when both the service and a list exist and the service's list is the same playlist
	 * as this one. Most playback controls check this before acting on the service.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null 
			&& playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Moves this list's cursor, then checks that the index exists in the adapter's list before
	 * asking the service to play it. Nothing is sent when there is no service. If the binding was
	 * lost, it binds again with the same intent; otherwise it refreshes the control bar.
	 */
	private void playTrack(int pos) {

		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem nextItem = null;
		if (adapter != null && adapter.playlist != null) {
			nextItem = adapter.playlist.getItem(pos);
		}

		if (nextItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
				intent.putExtra("com.talveno.fntrimani.extra.TRACK_INDEX", pos);
				startService(intent);
				// Clearing the cached view makes refreshPlaybackUi take the new track's title from
				// the service.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			// The running flag prevents a second schedule, which would make the label toggle twice
			// per interval.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Needs the label to exist. The label is left visible so a stop never leaves it hidden
		// mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private boolean cacheFileExists(String filename) {
		// False when the cache service is not bound or the name is empty. Otherwise it checks the
		// file at the path the cache service builds for that name.
		return audioCacheService != null && filename != null && filename.length() > 0 
			&& new File(audioCacheService.getPath(filename)).exists();
	}

	/**
	 * Syncs the control bar with the service. When the service plays this list, the seek bar is
	 * enabled with the track duration as its maximum, the times are filled in and the one-second
	 * updater starts. Otherwise everything resets to 0:00 and no_track, blinking stops and the
	 * rows are redrawn.
	 */
	private void refreshPlaybackUi() {

		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title view is cached or the status
					// is empty or no_track, so now-playing text from a broadcast is not
					// overwritten.
					if (trackTitleView == null || null == statusText 
					|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String trackTime;
					int trackSeconds = audioService.getPosition();
					if (trackSeconds != -1) {
						seekBar.setProgress(trackSeconds);
						trackTime = TimeFormatter.format(trackSeconds);
					} else {
						seekBar.setProgress(0);
						trackTime = "0:00";
					}
					setCurrentTime(trackTime);
					trackTime = "0:00";
					trackSeconds = audioService.getDuration();
					if (trackSeconds != -1) {
						trackTime = TimeFormatter.format(trackSeconds);
					}
					setTotalTime(trackTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act. A drag seeks the service when it plays this list and always
				// updates the elapsed label, so the label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean 
					fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean animating) {
		// Play shows unless the service is both playing and on this list, in which case pause
		// shows. Only one of the two is visible at a time.
		boolean playing = animating && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// Stored before the view lookup, so the text survives into the saved state even when the
		// controls are missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startRefreshSpin() {
		// With no refresh item yet, the request is remembered and onCreateOptionsMenu starts the
		// spin later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and the top is stored instead. refreshAdapter
			// reads "listIndex"; "playerState" and "currentTrack" are stored only when a list
			// exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio466822_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean canWriteSettings() {
		// Before Android M, apps need no special grant to write system settings, so it is reported
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, int arg) {
		// Stores the request so onActivityResult can finish it. OK opens the system write-settings
		// screen for this package with request code 50. Cancel, other buttons and dismissal clear
		// the pending pair.
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				pendingRequestCode = -1;
				pendingRequestArg = -1;
				break;
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.talveno.fntrimani"));
				startActivityForResult(intent, 50);
				break;
			default:
				pendingRequestCode = -1;
				pendingRequestArg = -1;
				break;
			}
		} };
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialogInterface) {
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		} };
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// none.
		return null == manager || TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 means read the primary color of the toolbar theme. If that theme does not resolve,
		// themeColor keeps its old value. tintColor is derived from the same theme and themeColor,
		// or equals themeColor when there is no theme.
		if (-1 == color) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (0 != themeRes) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFromRes(this, themeRes));
				this.themeColor = color;
			}
		} else {
			this.themeColor = color;
		}
		tintColor = themeColor;
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (0 != themeRes) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeFromRes(this, themeRes), themeColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the tint color here. updateShuffleIcon and updateRepeatIcon recolor
		// them by mode afterwards.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Runs in the background after the cache service binds. It walks the list and updates each
	 * track's cache flags and state from the disk, the network and the player. It returns true
	 * when anything changed so onPostExecute can redraw the rows. It reads the activity's fields
	 * from its worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio466822 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean modified = false;
			Playlist plist = activity.playlist;
			if (plist != null && activity.audioCacheService != null) {
				boolean diskReady = false;
				// Cached files count as present only with external storage mounted, read-only
				// included. Otherwise every cached mark is treated as stale.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) 
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					diskReady = true;
				}
				boolean netReady = NetworkChecker.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					// The current item is compared only when the service is on this list.
					// Otherwise an empty item is used, which matches no row.
					boolean playing = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem item;
					if (playing) {
						item = activity.audioService.getCurrentItem();
					} else {
						item = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String path = listItem.url;
							boolean same = false;
							// Two URLs are the same track when their normalized forms match
							// ignoring case.
							if (item != null && listItem.url != null && item.url != null) {
								same = AudioItem.normalize(listItem.url).equalsIgnoreCase(
									AudioItem.normalize(item.url));
							}
							if (activity.audioCacheService.isDownloaded(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// A cached item whose file is gone is unmarked. A DOWNLOADED item
								// that is not yet marked is marked cached when its file exists,
								// and otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(diskReady && activity.cacheFileExists(cacheItem.filename))) {
										activity.audioCacheService.markCached(path, false);
										modified = true;
									}
								} else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									if (diskReady && activity.cacheFileExists(cacheItem.filename)) {
										activity.audioCacheService.markCached(path, true);
									} else {
										activity.audioCacheService.setStatus(path, 
											CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads resume only when auto-download is allowed.
								// PLAYING or STREAMING marks on any track the service is not
								// playing become STOPPED.
								if (netReady && CacheItem.CacheState.QUEUED == cacheState) {
									if (listItem.isDownloadable() && !listItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(listItem.url);
									}
								} else if ((
									CacheItem.CacheState.PLAYING == cacheState 
									|| CacheItem.CacheState.STREAMING == cacheState) 
										&& (!playing
										|| !same)) {
									activity.audioCacheService.setStatus(path, 
										CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current track mirrors its state: STREAMING or PLAYING
							// while it plays, PAUSED while paused. Any other state leaves the mark
							// as it is.
							if (playing && same) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(path, 
											CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(path, 
											CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path, 
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the disk checks run. Tracks that are neither cached
					// nor DOWNLOADED are skipped and do not count as changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String path = listItem.url;
							if (activity.audioCacheService.isDownloaded(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.cached) {
									if (diskReady && activity.cacheFileExists(cacheItem.filename)) {
										continue;
									}
									activity.audioCacheService.markCached(path, false);
								} else {
									if (CacheItem.CacheState.DOWNLOADED != cacheItem.state) {
										continue;
									}
									if (diskReady && activity.cacheFileExists(cacheItem.filename)) {
										activity.audioCacheService.markCached(path, true);
									} else {
										activity.audioCacheService.setStatus(path, 
											CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean modified) {
			// A cancelled pass does not redraw, even if it changed some entries before stopping.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Creates the adapter on first use and afterwards only gives it the new list. It scrolls to
	 * the position saved by savePlaybackState. It then plays one pending track, but only when the
	 * service is active or is paused on a different list, so a paused session on this list is not
	 * restarted.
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

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playing = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			} else {
				// No pending autoplay, so pendingAutoPlay is not touched.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored while the service is on another list or not bound, so this
			// screen never shows a different screen's playback.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.talveno.fntrimani.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.talveno.fntrimani.extra.STATE");
				AudioService.PlaybackState state = 
					AudioService.PlaybackState.valueOf(stateName);
				switch (state) {

				// Preparing shows the new title and the pause button, and resets the elapsed time.
				// Stopped resets progress and blanks the title unless it is no_track. Playing
				// resyncs the whole bar. Paused shows play and starts the blink. Every state
				// change ends by redrawing the rows.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.talveno.fntrimani.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.talveno.fntrimani.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.talveno.fntrimani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.talveno.fntrimani.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. When the service has stopped and a real title is
				// shown, the text is replaced by an empty title.
				if (null == text || 0 == text.length()) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() 
				== AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.talveno.fntrimani.broadcast.TRACK_CHANGED".equals(action)
				&& "com.talveno.fntrimani.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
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
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current list with
	 * the stored modes and hand it to the service. LOADED also saves it and resyncs the bar.
	 * NOT_LOADED starts an expand. An ERROR_EXPANDING status stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced. The service counts as playing this list
				// when it has no list or its list is the same playlist.
				boolean playing = audioService != null && (audioService.getPlaylist() == null 
					|| audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio466822_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist() 
						&& AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
						startBlinking();
					}
				}
			} else if ("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null 
					|| audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio466822_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpin();
			} else if (!"com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.talveno.fntrimani.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepareComparison();
				Playlist old = playlist;
				boolean same = true;
				if (old != current) {
					if (old != null) {
						if (!ObjectUtils.equal(current.updateMode, old.updateMode) 
						|| !ObjectUtils.equal(current.id, old.id) 
						|| !ObjectUtils.equal(current.className, old.className) 
						|| !ObjectUtils.equal(current.folder, old.folder) 
						|| !ObjectUtils.equal(current.shuffleMode, old.shuffleMode) 
						|| !ObjectUtils.equal(current.sourceType, old.sourceType) 
						|| !ObjectUtils.equal(current.repeatMode, old.repeatMode) 
						|| !ObjectUtils.equal(current.timestamp, old.timestamp) 
						|| !ObjectUtils.equal(current.items, old.items) 
						|| !ObjectUtils.equal(current.shuffleOrder, old.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					if (!current.sameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.matches(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
											index = n;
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
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isNewBadHtml(String url) {
		// Null is never treated as new, so no HTML fetch starts without a URL.
		return url != null && !url.equals(lastBadHtml);
	}

	private void loadPlaylist(long cacheExpirationMillis) {
		// The manager loads PLAYLIST_FILENAME if its copy is newer than the given age and answers
		// with a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.talveno.fntrimani.Audio466822.PlaylistManager.action.LOAD", null, 
			this, Audio466822_PlaylistManager.class);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			cacheExpirationMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.talveno.fntrimani.Audio466822.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio466822_PlaylistManager.class);
		// Seeds the manager with an empty list that carries this screen's id, modes and class
		// name. The manager fills it from the four resource arrays whose ids go in the intent,
		// then saves it to PLAYLIST_FILENAME.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio466822_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio466822_track_files);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio466822_track_titles);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio466822_track_descriptions);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio466822_track_types);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.talveno.fntrimani.Audio466822.PlaylistManager.action.SAVE", 
			null, this, Audio466822_PlaylistManager.class);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever list is current, so this screen's list is set there first.
		Audio466822_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads the stored mode, SEQUENTIAL when none is stored. The list, service and final
		// defaults are used only when the preferences file is unavailable.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
				Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		// A file shared by name rather than by activity, so the modes persist across instances of
		// this screen and launches.
		return getSharedPreferences("com.talveno.fntrimani.AudioActivity", 
			MODE_PRIVATE);
	}

	/**
	 * Sets the mode on this list and on the service's list. Turning shuffle on reshuffles this
	 * list. The service's list then takes a copy of that order when it is empty or has the same
	 * length, so both play in one order; otherwise it shuffles by itself. The mode is stored and
	 * an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null) {
					if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 
					|| playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copied = true;
					}
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service gets the mode through its setter, this list through its field, and the
		// preferences file keeps it for later.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Puts album, artist and year in brackets after the title, in that order and only those
	 * present. For example, title "Song", album "Album" and artist "Band" give "Song (Album,
	 * Band)". Remote items get " " plus the URL appended. A missing title leaves just the URL. The
	 * result is always wrapped in the listening_to text.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else {
				String trackUrl = item.url;
				if (trackUrl != null && trackUrl.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public final void onTrackTapped(int track) {
		// Negative positions are ignored, since they do not name a track.
		if (track < 0) {
			return;
		}
		playTrack(track);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateTrackMenu(ContextMenu menu, int track) {
		// Each entry's item id is the track index and its group id is the action that
		// onContextItemSelected switches on. The track info entry appears only when the item
		// exists, and the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in the tint color. ONE_TRACK shows the repeat-one icon
		// in the theme color. ALL_TRACKS shows the plain icon, whose filter ends as the theme
		// color at the last line.
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int repeatColor;
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatColor = tintColor;
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatColor = themeColor;
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatColor = themeColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL draws the icon in the tint color. SHUFFLE only recolors the current drawable
		// with the theme color.
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int shuffleColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleColor = tintColor;
				break;
			case SHUFFLE:
				shuffleColor = themeColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Remembers the request, then needs storage write permission. Without it, either a rationale
	 * dialog or the system prompt asks, using the sound type as the request code so
	 * onRequestPermissionsResult can finish it. With the permission already granted, the sound is
	 * set at once and the pending pair cleared.
	 */
	private void setSoundWithPermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		if (ContextCompat.checkSelfPermission
			(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio466822.this, 
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
							pendingRequestCode);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				} };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				} };
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					pendingRequestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Requires mounted external storage and a valid track. Live streams are refused, and a
	 * ringtone needs telephony. Otherwise SetRingtoneService gets the item, the list's folder and
	 * the sound type. Each failure is reported with a toast.
	 */
	private void setAsSound(int track, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.talveno.fntrimani.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talveno.fntrimani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.talveno.fntrimani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			// Only the ringtone, notification and alarm types have names. Any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, 
		DialogInterface.OnCancelListener onCancel) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		// Dismissing the dialog calls the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick);
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel).create().show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.talveno.fntrimani.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.talveno.fntrimani.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
