/*
 * Robolectric tests of downloading: FileDownloader on its own, then AudioCacheService driven
 * through the activity's context menu, with tracks served over HTTP by the Host rule. Each test
 * writes a playlist of served URLs to the activity's playlist file and loads it through the
 * playlist manager before acting. It then runs pending services with host.runServices and checks
 * the files on disk, cache states, saved cache files and local broadcasts. setUp clears
 * AudioCacheService's static cacheMaps so that no test sees maps left by another.
 */
package com.talveno.fntrimani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefixes of the extra keys and FileDownloader action names. They must match the strings the
	 * services read exactly.
	 */
	static final String X = "com.talveno.fntrimani.extra.";
	static final String FD = "com.talveno.fntrimani.FileDownloader.";
	/**
	 * The fixed body served for every finite track; downloaded files are compared with it byte for
	 * byte.
	 */
	static final byte[] WAV = "RIFF\0\0\0\0WAVEfmt data".getBytes();

	@Rule
	public final Host host = new Host();
	/**
	 * The last segment of each action the record receiver gets, in arrival order. It is cleared by
	 * hand between the phases of one test.
	 */
	private final List<String> seen = new ArrayList<>();

	@Before
	public void setUp() {
		// cacheMaps is static and would survive from one test to the next in the same process;
		// setting it to null keeps tests apart.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	@Test
	public void fileDownloaderDownloadsRefusesHtmlAndCancels() throws Exception {
		record(FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS", FD + "broadcast.DOWNLOADED", 
			FD + "broadcast.ERROR", FD + "broadcast.CANCELLED");
		File wav = new File(host.app.getFilesDir(), "a.wav");
		host.app.startService(download(host.serve("/a.wav", "audio/wav", WAV), wav));
		host.runServices();
		// A normal audio download must leave the exact served bytes and broadcast DOWNLOADING,
		// exactly one PROGRESS, then DOWNLOADED.
		assertArrayEquals(WAV, Files.readAllBytes(wav.toPath()));
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), seen);

		seen.clear();
		File page = new File(host.app.getFilesDir(), "page.wav");
		// The same bytes, but labelled text/html, which is the one type download() puts in the
		// refused list. Expect ERROR right after DOWNLOADING and no file left behind.
		host.app.startService(download(host.serve("/page", "text/html", WAV), page));
		host.runServices();
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), seen);
		assertFalse(page.exists());

		seen.clear();
		String url = serveEndless();
		File part = new File(host.app.getFilesDir(), "long.wav");
		// onStartCommand is called directly so the test thread stays free. The loop then polls up
		// to 100 times, 20 ms apart (about 2 s), until the first bytes reach the file, so the
		// cancel arrives mid-download.
		host.service(FileDownloader.class).onStartCommand(download(url, part), 0, 1);
		for (int n = 0; n < 100 && part.length() == 0; n++) {
			Thread.sleep(20);
		}
		// The cancel names the download by its source URL in FROM_URI. CANCELLED must be the last
		// broadcast, and the partial file must be deleted.
		host.app.startService(new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class)
			.putExtra(X + "FROM_URI", url));
		host.runServices();
		assertEquals("CANCELLED", seen.get(seen.size() - 1));
		assertFalse(part.exists());
	}

	@Test
	public void downloadForLaterCachesTrackAndSavesCacheFile() throws Exception {
		String url = host.serve("/t.wav", "audio/wav", WAV);
		Audio466822 activity = launchWith(url);
		// A menu item with group 12 and id 0, the first track of the playlist.
		activity.onContextItemSelected(item(12, 0));
		host.runServices();

		// The cached file must sit directly in the cache map's directory and hold the served
		// bytes, and the saved audio_cache.dat must mark the URL as cached.
		AudioCacheService cache = host.service(AudioCacheService.class);
		CacheItem item = cache.getItem(url);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File file = new File(cache.getPath(url));
		assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
		assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));
		assertTrue(read("audio_cache.dat").isCached(url));
	}

	@Test
	public void downloadThenPlayPlaysTheCachedFileAndUncachedTracksStream() throws Exception {
		List<DataSource> opened = new ArrayList<>();
		// Records every source the player opens and gives each one 3000 ms of media, so
		// opened.get(0) and get(1) show what each play used.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		String url = host.serve("/t.wav", "audio/wav", WAV);
		String other = host.serve("/other.wav", "audio/wav", WAV);
		Audio466822 activity = launchWith(other, url);
		// Group 12 on the second row (url). The service must then be playing url from its cache
		// path and report not streaming.
		activity.onContextItemSelected(item(11, 1));
		host.runServices();

		AudioService audio = host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals(url, audio.getCurrentItem().url);
		assertTrue(host.service(AudioCacheService.class).isAvailable(url));
		assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getPath(url)), opened.get(0));
		assertFalse(audio.isStreaming());

		// Tapping the uncached first row must open the remote URL itself and report streaming.
		activity.onTrackTapped(0);
		host.runServices();
		assertEquals(DataSource.toDataSource(other), opened.get(1));
		assertTrue(audio.isStreaming());
	}

	@Test
	public void repeatDownloadOfCachedTrackEndsTheNotificationAndLaterDownloadsAreSaved() throws Exception {
		String first = host.serve("/1.wav", "audio/wav", WAV);
		String second = host.serve("/2.wav", "audio/wav", WAV);
		Audio466822 activity = launchWith(first, second);
		// The same track is requested a second time after it is already cached. Afterwards no
		// notification with the download id may remain.
		activity.onContextItemSelected(item(12, 0));
		host.runServices();
		activity.onContextItemSelected(item(12, 0));
		host.runServices();
		assertNull(shadowOf(host.app.getSystemService(NotificationManager.class))
			.getNotification(R.id.audio_download_notification));

		// A download of another track must still be recorded in the saved cache file after the
		// repeated request.
		activity.onContextItemSelected(item(12, 1));
		host.runServices();
		assertTrue(read("audio_cache.dat").isCached(second));
	}

	@Test
	public void cancelDownloadStopsRunningDownload() throws Exception {
		String url = serveEndless();
		Audio466822 activity = launchWith(url);
		activity.onContextItemSelected(item(12, 0));
		// The start intent produced by the menu is taken from the shadow's queue of started
		// services and delivered to FileDownloader by hand, so the endless download runs while the
		// test carries on.
		host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Idles up to 50 times until the cache reports DOWNLOADING, so the group 13 item acts on a
		// running download.
		for (int n = 0; n < 50 && cache.getItem(url).state != CacheItem.CacheState.DOWNLOADING; n++) {
			host.idle();
		}
		activity.onContextItemSelected(item(13, 0));
		host.runServices();

		// Expected end state: CANCELLED, not available, and no file at the cache path.
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
		assertFalse(cache.isAvailable(url));
		assertFalse(new File(cache.getPath(url)).exists());
	}

	@Test
	public void deleteRemovesCachedFiles() throws Exception {
		String first = host.serve("/1.wav", "audio/wav", WAV);
		String second = host.serve("/2.wav", "audio/wav", WAV);
		Audio466822 activity = launchWith(first, second);
		// Both downloads are queued before a single runServices, so both files exist before the
		// delete phase.
		activity.onContextItemSelected(item(12, 0));
		activity.onContextItemSelected(item(12, 1));
		host.runServices();
		AudioCacheService cache = host.service(AudioCacheService.class);
		File firstFile = new File(cache.getPath(first));
		File secondFile = new File(cache.getPath(second));
		assertTrue(firstFile.exists() && secondFile.exists());
		// The receiver is registered only after the downloads, so seen holds only the delete
		// broadcasts.
		record("com.talveno.fntrimani.AudioCache.broadcast.DELETED");

		// Two ways to delete: the menu's group 19 on row 0, and a direct DELETE intent naming the
		// second URL. Each must remove its file and broadcast DELETED once.
		activity.onContextItemSelected(item(19, 0));
		host.app.startService(new Intent("com.talveno.fntrimani.AudioCache.action.DELETE", null, 
			host.app, AudioCacheService.class).putExtra(X + "FROM_URI", second));
		host.runServices();

		assertFalse(firstFile.exists() || secondFile.exists());
		assertFalse(cache.isAvailable(first) || cache.isAvailable(second));
		assertEquals(Arrays.asList("DELETED", "DELETED"), seen);
	}

	@Test
	public void bindingMergesOldCacheFileAndSyncUnmarksMissingFile() throws Exception {
		// External storage is reported as mounted before the map's directory is created and
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String gone = "http://127.0.0.1/gone.wav";
		String kept = "http://127.0.0.1/kept.wav";
		// A map saved as Audio466822_cache.dat marks both URLs as cached, but only kept's file is
		// written to disk.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFilename(gone, "gone.wav");
		old.setFilename(kept, "kept.wav");
		old.setCached(gone, true);
		old.setCached(kept, true);
		new File(old.getDirectory()).mkdirs();
		Files.write(new File(old.getPath(kept)).toPath(), WAV);
		AudioCacheSaver.writeFile(host.app, "Audio466822_cache.dat", old);

		// Launching must merge that file into audio_cache.dat and delete it. Right after the
		// merge, gone still counts as available because its file has not yet been checked.
		launchWith(gone, kept);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertFalse(host.app.getFileStreamPath("Audio466822_cache.dat").exists());
		assertTrue(cache.isAvailable(gone));

		// The restart cycle, followed by up to 50 idles, must leave gone marked downloaded but
		// unavailable, while kept, whose file exists, stays available.
		host.controller.pause().stop().restart().start().resume();
		host.runServices();
		for (int n = 0; n < 50 && cache.isAvailable(gone); n++) {
			host.idle();
		}
		assertTrue(cache.isDownloaded(gone));
		assertFalse(cache.isAvailable(gone));
		assertTrue(cache.isAvailable(kept));
	}

	@Test
	public void downloadForFormerCacheFileIsRecordedThereAndAutoplays() throws Exception {
		String url = host.serve("/t.wav", "audio/wav", WAV);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The download is requested while first.dat is current, and the current file switches to
		// second.dat before it runs. The result must be recorded in first.dat and must not be
		// available through the current map.
		cache.setCurrentFilename("first.dat", false);
		// An immutable PendingIntent that broadcasts AUTOPLAY; exactly one such broadcast must be
		// sent when the download completes.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("AUTOPLAY"), 
			PendingIntent.FLAG_IMMUTABLE);
		cache.onStartCommand(new Intent("com.talveno.fntrimani.AudioCache.action.DOWNLOAD", null, 
			host.app, AudioCacheService.class).putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
			.putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		cache.setCurrentFilename("second.dat", false);
		host.runServices();

		AudioCacheMap first = read("first.dat");
		assertTrue(first.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
		assertArrayEquals(WAV, Files.readAllBytes(new File(first.getPath(url)).toPath()));
		assertFalse(cache.isAvailable(url));
		assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream()
			.filter(intent -> "AUTOPLAY".equals(intent.getAction())).count());
	}

	/**
	 * Launches the activity, then writes a playlist with id "remote" that uses the given URLs both
	 * as files and as titles. It loads the playlist through the playlist manager and runs
	 * services, so the playlist is in place before the test acts.
	 */
	private Audio466822 launchWith(String... urls) throws Exception {
		Audio466822 activity = host.launch();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.playlistId = "remote";
		builder.setTracks(urls, urls, null, null);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(
			Audio466822.PLAYLIST_FILENAME, 0))) {
			new Playlist.PlaylistStore(builder.build()).write(out);
		}
		host.app.startService(Audio466822_PlaylistManager.createLoadIntent(host.app, 
			Audio466822.PLAYLIST_FILENAME));
		host.runServices();
		return activity;
	}

	/**
	 * Builds a real MenuItem with the given group and the track index as its item id, as
	 * onContextItemSelected reads them.
	 */
	private MenuItem item(int group, int track) {
		return new ContextMenuBuilder(host.app).add(group, track, 0, "");
	}

	/**
	 * A download request naming the source, the target path, and a list that refuses text/html
	 * only.
	 */
	private Intent download(String url, File to) {
		return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url)
			.putExtra(X + "TO_PATH", to.getPath())
			.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
	}

	/** Audio that keeps coming until the client hangs up (or 64 MB). */
	private String serveEndless() throws IOException {
		return host.serve("/long.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of 0 makes the server send a chunked body with no declared length, so the
			// client cannot know where the stream ends.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 1024 writes of 64 KB give the 64 MB ceiling. The 5 ms sleep keeps the body
				// trickling, so a cancel lands mid-transfer.
				for (int n = 0; n < 1024; n++) {
					out.write(new byte[65536]);
					Thread.sleep(5);
				}
			} catch (IOException | InterruptedException e) {
				exchange.close();
			}
		});
	}

	/**
	 * Registers a local receiver whose filter lists CATEGORY_DEFAULT, because broadcasts that
	 * carry that category match only filters that list it.
	 */
	private void record(String... actions) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Keeps the text after the last dot, so
				// "com.talveno.fntrimani.FileDownloader.broadcast.PROGRESS" is recorded as
				// "PROGRESS".
				seen.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}, filter);
	}

	/**
	 * Reads a saved cache map back from app file storage.
	 */
	private AudioCacheMap read(String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(host.app.openFileInput(filename))) {
			return AudioCacheMap.read(in);
		}
	}
}
