package com.talveno.fntrimani;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only, to be written for real.
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	int startIndex;

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoStart(boolean autoStart) { }
	public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isActive() { return false; }
	public boolean isStreaming() { return false; }
	public boolean hasTrack() { return false; }
	public String getTrackTitle() { return getString(R.string.no_track); }
	public AudioItem getCurrentItem() { return null; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int seconds) { }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.talveno.fntrimani.audio.action.PLAY"; }
	public String getPauseAction() { return "com.talveno.fntrimani.audio.action.PAUSE"; }
	public String getStopAction() { return "com.talveno.fntrimani.audio.action.STOP"; }
	public String getPrevAction() { return "com.talveno.fntrimani.audio.action.PREV"; }
	public String getNextAction() { return "com.talveno.fntrimani.audio.action.NEXT"; }
}
