/*
 * Tests the playlist manager IntentService through Host: each test sends SAVE, LOAD, EXPAND or
 * CANCEL intents carrying a file name and a maximum age, drains them with runServices, then checks
 * the stored status, the file in app storage, the rows the screen shows and the local broadcasts
 * in the order they came. listen registers one receiver for all five broadcast actions, records
 * each one as its short name plus any STATUS extra so a test can compare the whole sequence, and
 * clears the manager's static current playlist. playlist passes the same url array for the first
 * three track arrays.
 */
package com.talveno.fntrimani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Common prefix of the manager's action and broadcast names; the receiver cuts it off.
	 */
	private static final String PREFIX = "com.talveno.fntrimani.Audio466822.PlaylistManager.";
	private static final String FILE = Audio466822.PLAYLIST_FILENAME;

	@Rule
	public final Host host = new Host();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// An intent's categories must all appear in the filter, so adding the default category
		// lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", 
			"PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.talveno.fntrimani.PlaylistManager.extra.STATUS");
				// PREFIX.length() + 10 also skips the 10 characters of "broadcast.", leaving e.g.
				// PLAYLIST_NOT_LOADED; a STATUS extra is appended after a space, as in
				// "PLAYLIST_NOT_LOADED STALE".
				broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) 
					+ (status == null ? "" : " " + status));
			}
		}, filter);
		// Host does not reset the manager's static playlist, so it is cleared here before each
		// test.
		Audio466822_PlaylistManager.setCurrentPlaylist(null);
	}

	private void send(String action, long maxAge) throws Exception {
		// An explicit intent to the manager class; Host delivers it as a start command to the
		// single running instance.
		Intent intent = new Intent(PREFIX + "action." + action, null, host.app, 
			Audio466822_PlaylistManager.class);
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", FILE);
		// The age is in milliseconds: 60000 keeps a file saved a moment ago fresh, while 1 after a
		// 5 ms sleep makes it stale.
		intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		host.app.startService(intent);
		host.runServices();
	}

	private static Playlist playlist(String id, String... urls) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.playlistId = id;
		builder.setTracks(urls, urls, urls, null);
		return builder.build();
	}

	private static List<String> rows(Audio466822 activity) {
		List<String> urls = new ArrayList<>();
		// Reads the adapter's playlist directly, so no layout pass is needed.
		Playlist shown = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
		for (int n = 0; n < shown.size(); n++) {
			urls.add(shown.getItemUrl(n));
		}
		return urls;
	}

	@Test
	public void saveThenLoadShowsTheSavedPlaylistWhileFresh() throws Exception {
		Audio466822 activity = host.launch();
		// The order b.wav, a.wav must survive save and load and reach the screen's adapter
		// unchanged.
		Audio466822_PlaylistManager.setCurrentPlaylist(playlist(Audio466822.PLAYLIST_ID, "b.wav", "a.wav"));
		send("SAVE", 0);
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio466822_PlaylistManager.readStatus(host.app));

		send("LOAD", 60000);

		assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
		assertEquals(List.of("b.wav", "a.wav"), rows(activity));
	}

	@Test
	public void loadReportsStaleAndMissingFiles() throws Exception {
		Audio466822_PlaylistManager.setCurrentPlaylist(playlist("p", "a.wav"));
		send("SAVE", 0);
		// The sleep makes the file older than the 1 ms maximum age of the next LOAD.
		Thread.sleep(5);
		send("LOAD", 1);
		assertEquals(PlaylistStatus.STALE, Audio466822_PlaylistManager.readStatus(host.app));

		host.app.deleteFile(FILE);
		// After deletion the same load reports NOT_FOUND instead of STALE.
		send("LOAD", 0);

		// The whole list is compared, so any extra broadcast such as PLAYLIST_LOADED fails the
		// test.
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), 
			broadcasts);
	}

	@Test
	public void refreshExpandsTheTrackArraysSavesThemAndStopsTheSpinner() throws Exception {
		Bundle restored = new Bundle();
		// The second screen is built from a restored Bundle holding NeedRefreshAction true, and
		// the refresh item of its menu is the one pressed.
		restored.putBoolean("NeedRefreshAction", true);
		// launch registers the service binders on the application, and the second screen built
		// below finds them too.
		host.launch();
		Audio466822 activity = Robolectric.buildActivity(Audio466822.class).setup(restored).get();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// listIndex is set to 7 so the check below shows refresh resets it to 0.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", 7).commit();

		activity.onOptionsItemSelected(refresh);
		// The action view stays expanded as a spinner until the manager's work is drained by
		// runServices, and collapses afterwards.
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
		host.runServices();

		assertFalse(refresh.isActionViewExpanded());
		// Expanding is reported before saving, and the saved file exists once the refresh is done.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(List.of("track1.wav", "track2.wav", "track3.wav"), rows(activity));
		assertTrue(host.app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void expanderReplacesM3uAndPlsEntriesWithTheirTracks() throws Exception {
		String m3u = host.serve("/list.m3u", "audio/x-mpegurl", 
			"#EXTM3U\n#EXTINF:10,First\none.mp3\nhttp://127.0.0.1/two.mp3\n".getBytes());
		String pls = host.serve("/radio.pls", "audio/x-scpls", 
			"[playlist]\nFile1=http://127.0.0.1:8000/\nTitle1=Radio\nNumberOfEntries=1\n".getBytes());

		Playlist expanded = new Playlist.PlaylistExpander("id", "name").expand(
			new String[] { "a.wav", m3u, pls }, new String[] { "A", "M", "P" }, 
			new String[] { "", "", "" }, new String[] { "file", "file", "live_stream" }).toPlaylist();

		// Four items: a.wav unchanged, two from the m3u file, and the pls entry in place of its
		// list.
		assertEquals(4, expanded.size());
		assertEquals("a.wav", expanded.getItemUrl(0));
		// The relative one.mp3 resolves against the m3u URL and takes the EXTINF title First; the
		// absolute two.mp3 line has no EXTINF and keeps the parent's title M.
		assertEquals(m3u.replace("list.m3u", "one.mp3"), expanded.getItemUrl(1));
		assertEquals("First", expanded.getItem(1).title);
		assertEquals("M", expanded.getItem(2).title);
		assertEquals("http://127.0.0.1:8000/", expanded.getItemUrl(3));
		assertEquals("Radio", expanded.getItem(3).title);
		// The pls entry keeps the live_stream type given to its parent.
		assertTrue(expanded.getItem(3).trackType.isLiveStream());
	}

	@Test
	public void cancelMakesQueuedLoadAndExpandReportCancelled() throws Exception {
		Audio466822_PlaylistManager.setCurrentPlaylist(playlist("p"));
		// CANCEL is queued ahead of LOAD, and both are delivered in the same runServices pass, so
		// the load sees the cancel.
		host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, 
			Audio466822_PlaylistManager.class));
		send("LOAD", 0);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio466822_PlaylistManager.readStatus(host.app));
		// The cancel still applies to the later EXPAND, which reports CANCELLED_EXPANDING.
		send("EXPAND", 0);

		assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
	}

	@Test
	public void prevAndNextMoveTheRowWhenTheServicePlaysAnotherList() throws Exception {
		Audio466822 activity = host.launch();
		// The service now plays a one-item list under another id, so Next and Prev move only the
		// screen's row marker.
		host.service(AudioService.class).setPlaylist(playlist("other", "x.wav"));
		RecyclerView list = activity.recyclerView;

		// Next leaves the marker at 1; two Prevs then bring it to 0 and on to 2, so stepping back
		// from the first row wraps to the last.
		activity.findViewById(R.id.next).performClick();
		assertEquals(1, ((PlaylistAdapter) list.getAdapter()).playlist.getCurrentIndex());
		activity.findViewById(R.id.prev).performClick();
		activity.findViewById(R.id.prev).performClick();

		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
		assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
	}

	@Test
	public void refreshWhilePlayingMarksThePlayingTrackAndNextPlaysTheOneAfter() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Audio466822 activity = host.launch();
		// Saved order track2, track1 differs from the refreshed order track1, track2, track3:
		// tapping index 1 plays track1.wav, refresh must mark row 0, and Next must then play
		// track2.wav.
		Audio466822_PlaylistManager.setCurrentPlaylist(playlist(Audio466822.PLAYLIST_ID, "track2.wav", "track1.wav"));
		send("SAVE", 0);
		send("LOAD", 60000);
		activity.onTrackTapped(1);
		host.runServices();

		// RoboMenuItem carries only the id, which is all the handler needs to pick the refresh
		// branch.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.runServices();
		assertEquals(0, ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getCurrentIndex());
		activity.findViewById(R.id.next).performClick();
		host.runServices();

		assertEquals("track2.wav", host.service(AudioService.class).getCurrentItem().url);
	}

	@Test
	public void withoutPlaylistPrevAndNextToastAndGotoCurrentTrackToasts() throws Exception {
		// The manager's preferences file, named by PREFIX without its trailing dot, holds status
		// LOADING, so the launched screen has no playlist to step through.
		host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
			.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		Audio466822 activity = host.launch();

		activity.findViewById(R.id.next).performClick();
		assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
