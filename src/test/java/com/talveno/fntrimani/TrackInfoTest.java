/*
 * Robolectric tests for the track-info flow of the Audio466822 screen. Each test launches the
 * screen through the Host rule and gives it a track, either a bundled asset or a one-entry
 * playlist. It then picks the first context-menu item on that track's row and idles the looper
 * until an AlertDialog appears, then reads that dialog's text views. Tags come from
 * ShadowMediaMetadataRetriever, keyed by data source, and live-stream status comes from a page
 * served by the host. The activity field is replaced on every launch or recreate, so helpers
 * always act on the current screen.
 */
package com.talveno.fntrimani;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Expected multi-line texts are joined with the platform separator so they match what the
	 * screen builds.
	 */
	private static final String NL = System.lineSeparator();
	private Audio466822 activity;

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		activity = host.launch();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		long offset;
		try (AssetFileDescriptor file = activity.getAssets().openFd("track2.wav")) {
			offset = file.getStartOffset();
		}
		tag(DataSource.toDataSource("asset" + offset));
		// The asset row sits at adapter position 1, and a progress dialog shows while its tags
		// load.
		ask(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog dialog = infoDialog();
		assertEquals("Middle tone", text(dialog, R.id.title_text));
		assertTags(dialog);
		assertEquals("One second at 440 Hz", text(dialog, R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		assertTags(remoteFileInfo());
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception {
		// The expected lines take 3 as the current listeners, 9 as the peak, 50 as the maximum and
		// 128 as the bitrate. The text after the sixth comma becomes the song, comma included.
		String page = host.serve("/7.html", "text/html", 
			"<html><body>3,1,9,50,4,128,Band - Song, live</body></html>".getBytes());
		// The stream URL is put beside the served page, where the screen is expected to look for
		// its status.
		launchWith(page.replace("7.html", "stream"), "live_stream");
		Dialog dialog = infoDialog();
		assertEquals("Radio" + NL + NL + "Band - Song, live", text(dialog, R.id.title_text));
		assertEquals(String.join(NL, "Online", "Listeners: 3 of 50", "Peak listeners: 9", 
			"Maximum listeners: 50", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void streamWhoseServerIsDownIsNotAskedAgain() throws Exception {
		// Binding port 0 and closing at once leaves a local port with nothing listening, so the
		// fetch is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		launchWith(url, "live_stream");
		Dialog dialog = infoDialog();
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(url, activity.lastBadHtml);
		dialog.dismiss();
		ask(0);
		assertNull(activity.infoTask);
	}

	@Test
	public void cancellingProgressDropsTheFetch() throws Exception {
		// The socket is bound but never accepts, so the status fetch blocks with no reply.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		launchWith("http://127.0.0.1:" + silent.getLocalPort() + "/stream", "live_stream");
		MetadataFetchTask task = activity.infoTask;
		ShadowDialog.getLatestDialog().cancel();
		host.idle();
		assertNull(activity.infoTask);
		// Closing the socket ends the blocked read, so the task can reach FINISHED within the idle
		// loop below.
		silent.close();
		for (int n = 0; n < 100 && task.getStatus() != AsyncTask.Status.FINISHED; n++) {
			host.idle();
		}
		assertTrue(task.isCancelled());
		// Once the task is cancelled, no info dialog may appear and the screen must not claim one
		// is showing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void infoDialogSurvivesRecreate() throws Exception {
		ScrollView scroll = (ScrollView) remoteFileInfo().findViewById(R.id.scrollview);
		// The 80 lines of description make the view scrollable, so this offset of 40 can be
		// checked after the recreate.
		scroll.scrollTo(0, 40);
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		activity = Robolectric.buildActivity(Audio466822.class).setup(state).get();
		assertTrue(activity.showingTrackInfo);
		// The host restores managed dialogs this way; Robolectric's showDialog keeps none.
		activity.showDialog(2);
		Dialog dialog = infoDialog();
		host.idle();
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertTags(dialog);
		assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void assetInfoFetchResumesAfterRecreateWhileListLoads() throws Exception {
		activity = host.launch();
		ask(1);
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		host.idle();
		// The playlist manager's status is set to LOADING before the recreate, so the new screen
		// starts while its list is still loading.
		host.app.getSharedPreferences("com.talveno.fntrimani.Audio466822.PlaylistManager", 0).edit()
			.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		activity = Robolectric.buildActivity(Audio466822.class).setup(state).get();
		activity.showDialog(3);
		assertEquals("Middle tone", text(infoDialog(), R.id.title_text));
		assertTrue(activity.showingTrackInfo);
	}

	private Dialog remoteFileInfo() throws Exception {
		// This URL only serves as the shadow metadata key and the playlist entry.
		String url = "http://127.0.0.1/song.mp3";
		tag(DataSource.toDataSource(url));
		launchWith(url, "file");
		return infoDialog();
	}

	private static void tag(DataSource source) {
		// The album is padded on purpose, and assertTags expects "Tones", so the screen must trim
		// it.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, " Tones ");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Oscillator");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
	}

	private static void assertTags(Dialog dialog) {
		assertEquals("Oscillator", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("2001", text(dialog, R.id.year_text));
	}

	/** The screen, given by the playlist manager a one-track list, then asked for its info. */
	private void launchWith(String url, String type) throws Exception {
		activity = host.launch();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		// Eighty "News" lines make the description taller than the dialog's scroll view.
		builder.setTracks(new String[] { url }, new String[] { "Radio" }, 
			new String[] { String.join(NL, Collections.nCopies(80, "News")) }, new String[] { type });
		// The playlist reaches the screen only through this static and the PLAYLIST_EXPANDED
		// broadcast handled during idle. The static is cleared afterwards so it does not stay set.
		Audio466822_PlaylistManager.setCurrentPlaylist(builder.build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
			"com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		host.idle();
		Audio466822_PlaylistManager.setCurrentPlaylist(null);
		ask(0);
	}

	/** Picks "Track info" (group 6) in the context menu of the track's row. */
	private void ask(int track) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Without a measure and layout pass the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
		assertEquals(6, menu.getItem(0).getGroupId());
		activity.onContextItemSelected(menu.getItem(0));
	}

	private Dialog infoDialog() throws Exception {
		// The fetch finishes asynchronously, so the looper is idled up to 100 times. If no
		// AlertDialog appears, the latest dialog is returned anyway and the caller's assertions
		// fail.
		for (int n = 0; n < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); n++) {
			host.idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
