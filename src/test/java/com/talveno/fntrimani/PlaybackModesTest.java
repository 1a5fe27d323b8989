/*
 * Drives the shuffle and repeat controls on the launched screen and checks each change in three
 * places: the mode of the AudioService object Host shares between bind and start, the value
 * written to the preferences file the test reads, and the indicator's color filter or icon. click
 * pairs every button press with runServices, so the start commands a tap sends are delivered
 * before anything is asserted.
 */
package com.talveno.fntrimani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackModesTest {

	@Rule
	public final Host host = new Host();
	private Audio466822 activity;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		// MediaInfo(3000, 0) gives every data source a 3000 ms duration and no preparation delay,
		// so tracks can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		activity = host.launch();
		service = host.service(AudioService.class);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.runServices();
	}

	private ColorFilter filter(Audio466822 screen, int id) {
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	private String saved(String key) {
		// Mode 0 is MODE_PRIVATE; a missing key yields null, so an unsaved mode fails the
		// comparison instead of matching a default.
		return activity.getSharedPreferences("com.talveno.fntrimani.AudioActivity", 0).getString(key, null);
	}

	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleButtonTogglesSavesAndPlaysInShuffleOrder() throws Exception {
		ColorFilter off = filter(activity, R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
		ColorFilter on = filter(activity, R.id.indicator_shuffle);
		assertNotEquals(off, on);
		// A second launch builds a new screen, which must read the saved shuffle mode and tint its
		// indicator the same way.
		assertEquals(on, filter(host.launch(), R.id.indicator_shuffle));

		// Tapping the first shuffled index and pressing Next twice must follow shuffleOrder: with
		// order [2, 0, 1] the current index goes 2, 0, 1.
		List<Integer> order = service.getPlaylist().shuffleOrder;
		activity.onTrackTapped(order.get(0));
		host.runServices();
		click(R.id.next);
		assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
		click(R.id.next);
		assertEquals(order.get(2).intValue(), service.getPlaylist().getCurrentIndex());

		click(R.id.indicator_shuffle);
		assertToast(R.string.audio_shuffle_is_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
		assertEquals(off, filter(activity, R.id.indicator_shuffle));
	}

	@Test
	public void repeatButtonCyclesModes() throws Exception {
		ImageView icon = activity.findViewById(R.id.indicator_repeat);
		ColorFilter off = icon.getColorFilter();
		Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		for (int n = 0; n < 3; n++) {
			// Presses cycle through the enum from its first value: n = 0, 1, 2 expect modes[1],
			// modes[2], then modes[0], so the third press returns to the first constant, which the
			// toasts array pairs with repeat being off.
			Playlist.RepeatMode mode = modes[(n + 1) % 3];
			click(R.id.indicator_repeat);
			assertToast(toasts[n]);
			assertEquals(mode, service.getRepeatMode());
			assertEquals(mode.name(), saved("REPEAT_MODE"));
			assertEquals(icons[n], shadowOf(icon.getDrawable()).getCreatedFromResId());
			// Only the OFF mode keeps the untinted filter; both other modes must change it.
			assertEquals(mode == Playlist.RepeatMode.OFF, off.equals(icon.getColorFilter()));
		}
	}

	@Test
	public void optionsMenuChecksAndSetsModes() throws Exception {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called directly so the check marks are refreshed from the service's current modes before
		// they are read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

		activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}
}
