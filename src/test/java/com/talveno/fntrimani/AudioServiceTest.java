/*
 * Robolectric tests of playback through the activity's UI and AudioService. Rows are tapped,
 * buttons clicked and menu items chosen, and then the service state, the current index and the
 * on-screen text are checked. setUp gives every media source 3000 ms, so advancing the clock can
 * carry a track to its end. Each helper runs pending service work afterwards, so assertions see
 * the service's reaction. Tracks 0 to 2 of the default playlist show as Low tone, Middle tone and
 * High tone.
 */
package com.talveno.fntrimani;

import static com.talveno.fntrimani.AudioService.PlaybackState.Paused;
import static com.talveno.fntrimani.AudioService.PlaybackState.Playing;
import static com.talveno.fntrimani.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Rule
	public final Host host = new Host();
	/**
	 * Set by launch(). The last test never launches the activity and sets only service.
	 */
	private Audio466822 activity;
	private AudioService service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
	}

	private void launch() throws Exception {
		activity = host.launch();
		service = host.service(AudioService.class);
	}

	/**
	 * The RecyclerView is measured and laid out at 480x800 by hand so that view holders exist for
	 * the rows before one is looked up and clicked.
	 */
	private void tap(int row) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.runServices();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.runServices();
	}

	/**
	 * A RoboMenuItem with the track index as its id and the given group, handed straight to
	 * onContextItemSelected.
	 */
	private void choose(int group, int track) throws Exception {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.runServices();
	}

	private void stopFromMenu() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.runServices();
	}

	/**
	 * Moves the main looper's clock forward by millis and runs everything scheduled in that span,
	 * such as progress updates and a track's end.
	 */
	private void advance(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.runServices();
	}

	private String text(int id) {
		return LaunchTest.text(activity, id);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void assertTrack(AudioService.PlaybackState state, int index) {
		assertEquals(state, service.getPlaybackState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void tappingRowPlaysThatTrack() throws Exception {
		launch();
		tap(1);

		// A 3000 ms source shows a total of 0:03, and while playing only the pause button is
		// visible.
		assertTrack(Playing, 1);
		assertEquals("Middle tone", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void pausePlayAndStopButtonsDriveServiceAndScreen() throws Exception {
		launch();
		tap(0);
		// After 1500 ms the track is paused, and 500 ms later the current-time view is INVISIBLE,
		// because that view toggles while paused.
		advance(1500);
		click(R.id.pause);
		assertEquals(Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		advance(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));

		click(R.id.play);
		assertEquals(Playing, service.getPlaybackState());
		// 1500 ms of play before the pause reads back as position 1, and the time view shows again
		// once playing resumes.
		assertEquals(1, service.getPosition());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		// Stopping clears the title, resets the time to 0:00 and shows play again.
		stopFromMenu();
		assertEquals(Stopped, service.getPlaybackState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void blinkingStopsWhenPausedScreenIsDestroyed() throws Exception {
		launch();
		tap(0);
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// Destroying the screen while paused must end the toggling: 500 ms later, the view
		// captured before destroy is still VISIBLE.
		host.controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void leavingAfterLostConnectionsUnbindsAndComingBackBindsAgain() throws Exception {
		launch();
		ShadowApplication system = shadowOf(host.app);
		// Two connections must be bound. A lost connection reported on each must not stop onStop
		// from unbinding both, and onStart must bind the same objects again.
		List<ServiceConnection> connections = new ArrayList<>(system.getBoundServiceConnections());
		assertEquals(2, connections.size());
		for (ServiceConnection connection : connections) {
			connection.onServiceDisconnected(null);
		}
		host.controller.pause().stop();
		assertTrue(system.getUnboundServiceConnections().containsAll(connections));
		assertTrue(system.getBoundServiceConnections().isEmpty());

		host.controller.start();
		assertTrue(system.getBoundServiceConnections().containsAll(connections));
	}

	@Test
	public void draggingSeekBarSeeksAndPositionChangeMovesBar() throws Exception {
		launch();
		tap(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// fromUser true stands for a drag. The service position, the bar progress and the time
		// text must all follow, with 2 shown as 0:02.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		host.idle();

		assertEquals(2, service.getPosition());
		assertEquals(2, bar.getProgress());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void prevAndNextMoveThroughPlaylist() throws Exception {
		launch();
		tap(1);
		// From index 1, next goes to 2, and two presses of prev go back to 0.
		click(R.id.next);
		assertTrack(Playing, 2);
		assertEquals("High tone", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertTrack(Playing, 0);
		assertEquals("Low tone", text(R.id.track_title));
	}

	@Test
	public void trackEndMovesOnByRepeatMode() throws Exception {
		launch();
		// With the default repeat mode, the end of track 0 after 3000 ms starts track 1, but the
		// end of the last track stops playback there.
		tap(0);
		advance(3000);
		assertTrack(Playing, 1);
		tap(2);
		advance(3000);
		assertTrack(Stopped, 2);

		// ONE_TRACK replays track 1 when it ends, and ALL_TRACKS wraps from the last track back to
		// 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		tap(1);
		advance(3000);
		assertTrack(Playing, 1);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		tap(2);
		advance(3000);
		assertTrack(Playing, 0);
	}

	@Test
	public void playerErrorShowsMessageAndStopsTrack() throws Exception {
		launch();
		// A URL that cannot be opened stops the track at once, and the title view shows the error
		// string filled with the track's title.
		service.getPlaylist().getItem(1).url = "missing.wav";
		tap(1);
		assertTrack(Stopped, 1);
		assertEquals(activity.getString(R.string.error_playing_track, "Middle tone"), 
			text(R.id.track_title));

		// The second failure happens mid-play: an error scheduled at 1000 ms stops track 0 once
		// that much time has passed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(3000, 0);
			info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		tap(0);
		advance(1000);
		assertTrack(Stopped, 0);
		assertEquals(activity.getString(R.string.error_playing_track, "Low tone"), 
			text(R.id.track_title));
	}

	@Test
	public void contextMenuActsOnCurrentTrackOfPlayingPlaylist() throws Exception {
		launch();
		// Each group's effect is checked on the service. Group 16 leaves track 1 playing when it
		// is chosen on row 0 and pauses it on row 1. Group 15 resumes row 1, group 18 after 2000
		// ms returns the position to 0, and group 17 stops. Group 15 on row 2 then starts that
		// row.
		choose(14, 1);
		assertTrack(Playing, 1);
		choose(16, 0);
		assertEquals(Playing, service.getPlaybackState());
		choose(16, 1);
		assertEquals(Paused, service.getPlaybackState());
		choose(15, 1);
		assertEquals(Playing, service.getPlaybackState());
		advance(2000);
		choose(18, 1);
		assertEquals(0, service.getPosition());
		choose(17, 1);
		assertEquals(Stopped, service.getPlaybackState());

		choose(15, 2);
		assertTrack(Playing, 2);
		stopFromMenu();
		assertEquals(Stopped, service.getPlaybackState());
	}

	@Test
	public void playOfPlaylistNotHeldLoadsSavedPlaylistThenPlays() throws Exception {
		// No activity is launched: the playlist is written from the resource arrays to the file
		// the load intent reads.
		Application app = host.app;
		Resources res = app.getResources();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = Audio466822.PLAYLIST_ID;
		builder.setTracks(res.getStringArray(R.array.Audio466822_track_files), 
			res.getStringArray(R.array.Audio466822_track_titles), null, null);
		try (DataOutputStream out = new DataOutputStream(
			app.openFileOutput(Audio466822.PLAYLIST_FILENAME, 0))) {
			new Playlist.PlaylistStore(builder.build()).write(out);
		}
		service = host.service(AudioService.class);
		// The play intent carries the track index, the playlist id and a PendingIntent that wraps
		// the manager's load intent, so the service can load a playlist it does not hold and then
		// play track 2.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
			.putExtra("com.talveno.fntrimani.extra.TRACK_INDEX", 2)
			.putExtra("com.talveno.fntrimani.extra.PLAYLIST_ID", Audio466822.PLAYLIST_ID)
			.putExtra("com.talveno.fntrimani.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, 
				Audio466822_PlaylistManager.createLoadIntent(app, Audio466822.PLAYLIST_FILENAME), 0));
		app.startService(play);
		host.runServices();

		assertTrack(Playing, 2);
		assertEquals("High tone", service.getTrackTitle());
	}
}
