/*
 * Launches the screen through a Host used outside a rule, so its before and after hooks never run,
 * then prints what the user would see: the toolbar title, each list row's title and description
 * with the activated row marked as current, the track title with its current and total times, and
 * the content descriptions of the visible control buttons.
 */
package com.talveno.fntrimani;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): Robolectric opens the screen that the launcher intent
 * names and this prints what it shows. Run by `mvn -q test-compile exec:exec@start`, not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		Audio466822 activity = new Host().launch();
		System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		// The same manual layout as the tests; without it the row holders do not exist.
		list.layout(0, 0, 480, 800);
		for (int n = 0; n < list.getAdapter().getItemCount(); n++) {
			View row = list.findViewHolderForAdapterPosition(n).itemView;
			System.out.println("Row " + (n + 1) + (row.isActivated() ? " (current): " : ": ") 
				+ text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
		}
		// The decor view is the parent so the lookup covers the whole window.
		System.out.println("Track: " + text(activity.getWindow().getDecorView(), R.id.track_title) 
			+ "  " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " 
			+ text(activity.getWindow().getDecorView(), R.id.time_total));
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, 
			R.id.indicator_repeat }) {
			View button = activity.findViewById(id);
			// Hidden buttons are skipped, so of play and pause only the visible one prints.
			if (button.getVisibility() == View.VISIBLE) {
				System.out.print("[" + button.getContentDescription() + "] ");
			}
		}
		System.out.println();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
