/*
 * Launches the app through Host and checks the first screen before any track is chosen: the
 * toolbar title, an empty track title with both times at 0:00, play shown with pause hidden, and
 * one list row per entry of the shipped title array, in the same order.
 */
package com.talveno.fntrimani;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void launcherOpensPlayerWithShippedPlaylistAndNoTrack() throws Exception {
		Audio466822 activity = host.launch();

		assertEquals(activity.getString(R.string.Audio466822_activity_title), 
			activity.getSupportActionBar().getTitle());
		assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		String[] titles = activity.getResources().getStringArray(R.array.Audio466822_track_titles);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A manual layout at 480 by 800 creates the row views; without it
		// findViewHolderForAdapterPosition returns null, and every row must fit in that height.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int n = 0; n < titles.length; n++) {
			View row = list.findViewHolderForAdapterPosition(n).itemView;
			assertEquals(titles[n], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
	}

	static String text(Audio466822 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
