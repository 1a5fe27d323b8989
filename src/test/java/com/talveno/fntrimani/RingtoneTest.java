/*
 * Tests the track context menu's ringtone, notification, alarm and share actions against a fake
 * provider registered under the media authority. launch mounts external storage, grants storage
 * permission and sets the write-settings app op before opening the screen; choose lays out the
 * list and selects every menu item of one group for one row, and runServices then delivers the
 * work those items start. Checks read the default sound URIs back from RingtoneManager, the rows
 * the provider kept, and the files copied to the public directories. load swaps the list by
 * writing a saved playlist file and sending the manager's load intent.
 */
package com.talveno.fntrimani;

import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	@Rule
	public final Host host = new Host();

	/** MediaStore's part: keeps the inserted rows. */
	public static class Media extends ContentProvider {
		/**
		 * Rows are kept in insertion order, and a row's 1-based position is the id in its returned
		 * URI, so a URI maps back with parseId minus 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// E.g. the second insert returns the given URI with /2 appended.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * The remaining provider methods do nothing and return null or 0.
		 */
		public String getType(Uri uri) { return null; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarm() throws Exception {
		// Registering under the media authority routes the app's MediaStore inserts to this
		// object.
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		Audio466822 activity = launch(true);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM };
		for (int n = 0; n < 3; n++) {
			// Row n with group n + 1 sets track1.wav as ringtone, track2.wav as notification and
			// track3.wav as alarm, matching the file name track(n + 1).wav checked below.
			choose(activity, n, n + 1);
			host.runServices();
			Uri uri = getActualDefaultRingtoneUri(activity, types[n]);
			// The default URI's id picks the provider row, which must name the file in the
			// matching public directory and set the matching flag.
			ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[n]), "track" + (n + 1) + ".wav");
			assertEquals(file.getPath(), row.getAsString(AudioColumns.DATA));
			assertTrue(row.getAsBoolean(flags[n]));
			// The copied file must be exactly as long as the packaged asset of the same name.
			try (AssetFileDescriptor asset = activity.getAssets().openFd(file.getName())) {
				assertEquals(asset.getLength(), file.length());
			}
		}
	}

	@Test
	public void withoutWriteSettingsAsksFirst() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		Audio466822 activity = launch(false);
		ShadowActivity screen = shadowOf(activity);
		choose(activity, 0, 2);
		// The positive button of the dialog that appears opens the system write-settings screen
		// for a result.
		button(DialogInterface.BUTTON_POSITIVE);
		Intent settings = screen.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Permission is granted before the result comes back, so the waiting notification choice
		// goes ahead.
		allowWriteSettings(true);
		screen.receiveResult(settings, Activity.RESULT_OK, null);
		host.runServices();
		assertNotNull(getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		allowWriteSettings(false);
		// Second round: permission is off again and the dialog is declined; a later result with
		// request code 50 must start nothing and set no alarm.
		choose(activity, 0, 3);
		button(DialogInterface.BUTTON_NEGATIVE);
		allowWriteSettings(true);
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		host.runServices();
		assertNull(screen.getNextStartedActivityForResult());
		assertNull(getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusesLiveStreamsAndRingtonesWithoutPhone() throws Exception {
		Audio466822 activity = launch(true);
		// Row 0 is a live stream and row 1 a file, so the alarm choice on row 0 is refused with a
		// toast naming the alarm sound.
		load(new AudioItem("http://127.0.0.1/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM), 
			new AudioItem("track1.wav", "Low", "", AudioItem.TrackType.FILE));
		choose(activity, 0, 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), 
			ShadowToast.getTextOfLatestToast());
		// With no phone radio, item 1 of group 1, the ringtone choice, is refused with the Wi-Fi
		// message.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 1, 0, ""));
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// Draining afterwards shows neither refusal left queued work that sets a default.
		host.runServices();
		assertNull(getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertNull(getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesTrackOrAppName() throws Exception {
		Audio466822 activity = host.launch();
		AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Song", "", AudioItem.TrackType.FILE);
		item.album = "LP";
		item.artist = "Band";
		item.year = "1999";
		// The row share joins the title, then album, artist and year in parentheses, then the url;
		// the menu share with no current track shares the app title.
		load(item);
		choose(activity, 0, 4);
		assertShared(activity, "Song (LP, Band, 1999) http://127.0.0.1/a.mp3");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertShared(activity, activity.getString(R.string.Audio466822_activity_title));

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Group 14 item 0 is chosen directly; once its work is drained, the menu share text
		// becomes the title and url only.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(14, 0, 0, ""));
		host.runServices();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertShared(activity, "Song http://127.0.0.1/a.mp3");
	}

	private void assertShared(Activity activity, String text) {
		// getNextStartedActivity removes the intent it returns, so each call checks a new share.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(activity.getString(R.string.listening_to, text), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Audio466822 launch(boolean canWrite) throws Exception {
		// Storage is mounted and write permission granted on every launch, so only the
		// write-settings app op differs between tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(canWrite);
		return host.launch();
	}

	private void allowWriteSettings(boolean allow) {
		// MODE_ALLOWED or MODE_ERRORED for this app's uid and package decides what a
		// write-settings check sees.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, 
			Process.myUid(), host.app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The screen gets the items as a saved playlist that the playlist manager loads. */
	private void load(AudioItem... items) throws Exception {
		// PlaylistStore.write fills the same file that the manager's load intent then reads.
		Playlist list = new Playlist();
		list.items = Arrays.asList(items);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio466822.PLAYLIST_FILENAME, 0))) {
			new Playlist.PlaylistStore(list).write(out);
		}
		host.app.startService(Audio466822_PlaylistManager.createLoadIntent(host.app, Audio466822.PLAYLIST_FILENAME));
		host.runServices();
	}

	private void choose(Audio466822 activity, int row, int group) {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// A manual layout creates the row views, so row holders exist for createContextMenu.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		// Every item of the group is selected, not just the first, so a group with several items
		// fires them all in menu order.
		for (int n = 0; n < menu.size(); n++) {
			if (menu.getItem(n).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(n));
			}
		}
	}

	/**
	 * Clicks a button of the latest AlertDialog, then only idles the main looper, leaving started
	 * services queued.
	 */
	private void button(int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.idle();
	}
}
