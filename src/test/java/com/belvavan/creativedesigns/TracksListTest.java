/*
 * Drives TracksList under Robolectric to pin its behavior: which album and rows AlbumID selects,
 * and whether a track streams or plays from a file under external storage. It also covers the
 * buttons and status label, the end-of-track advance, the MediaController, audio focus, teardown
 * and DownloaderThread's batch download with its toasts and cancel. Every test calls open first,
 * which writes the preference and fixes media info and the AsyncTask executor. Download tests call
 * serve before open so that the proxy is set before any connection is made. stopAlbumServer clears
 * the proxy after every test.
 */
package com.belvavan.creativedesigns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import albumserver.AlbumServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TracksListTest
{
	/**
	 * This is the root that serve hands to AlbumServer; JUnit deletes it after each test, so
	 * served files never carry over.
	 */
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	/**
	 * Set only by serve and null otherwise, which stopAlbumServer checks.
	 */
	private HttpServer albumServer;
	/**
	 * Kept so that a test can recreate the running activity; each open replaces it.
	 */
	private ActivityController<TracksList> screen;
	private TracksList activity;

	/** Opens the album screen on album k as MainActivity leaves it; the host gives the player its media info. */
	private TracksList open(int album)
	{
		// commit() stores the album before setup() builds the activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("AlbumID", album).commit();
		// Each source lasts 1000 ms with no preparation delay; the end-of-track test counts on
		// this one second per track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTask background work then runs at once on the caller, while its results still post
		// to the paused main looper, which is why tests idle it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = Robolectric.buildActivity(TracksList.class).setup();
		return activity = screen.get();
	}

	private MediaPlayer player()
	{
		// The value is null when no player exists, as after a permanent focus loss or a start that
		// found no source.
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	/**
	 * Rows are zero-based track indexes: row 2 is Track 3, whose file is 03Track03.mp3.
	 */
	private void clickRow(int row)
	{
		((ListView) activity.findViewById(R.id.albumTracksList)).performItemClick(null, row, row);
	}

	private String label()
	{
		return ((TextView) activity.findViewById(R.id.txtrackname)).getText().toString();
	}

	private void assertPlaying(String source)
	{
		// toDataSource builds the same key that the shadow stored from setDataSource, so URLs and
		// file paths compare alike.
		assertEquals(DataSource.toDataSource(source), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
	}

	private void assertPlayShown(boolean shown)
	{
		// Exactly one of play and pause is visible; the other is INVISIBLE, not GONE.
		assertEquals(shown ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(shown ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	private static File local(String path)
	{
		return new File(Environment.getExternalStorageDirectory(), "BelvaVan/" + path);
	}

	/** Starts the album server's stand-in on a folder and points the host's HTTP proxy at it. */
	private File serve(String album) throws Exception
	{
		albumServer = AlbumServer.start(serverFolder.getRoot(), 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(albumServer.getAddress().getPort()));
		return serverFolder.newFolder("BelvaVan", album);
	}

	@After
	public void stopAlbumServer()
	{
		if (albumServer != null)
		{
			albumServer.stop(0);
		}
		// The proxy properties are JVM-wide, so they are cleared even when no server ran, which
		// keeps later tests off a dead proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void awaitDownloads() throws InterruptedException
	{
		// The snapshot lists only live threads, so downloads already finished are skipped; threads
		// started after it are missed.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof DownloaderThread)
			{
				thread.join();
			}
		}
		// Idling applies the toasts and dialog changes that the threads posted before the asserts
		// run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void albumScreenShowsTheSavedAlbum()
	{
		open(2);
		ImageView cover = (ImageView) activity.findViewById(R.id.albumImage);
		assertEquals(R.drawable.ic_c4c, shadowOf(cover.getDrawable()).getCreatedFromResId());
		ListView rows = (ListView) activity.findViewById(R.id.albumTracksList);
		// Album 2 has 22 rows, labelled Track 1 to Track 22; nothing plays yet, so the label is
		// empty and play is shown.
		assertEquals(22, rows.getCount());
		assertEquals("Track 1", rows.getItemAtPosition(0));
		assertEquals("Track 22", rows.getItemAtPosition(21));
		assertEquals("", label());
		assertPlayShown(true);
	}

	@Test
	public void rowPlaysItsTrackStreamedOrDownloaded() throws Exception
	{
		open(0);
		clickRow(2);
		// Album 0 maps to folder 01-alwan, and row 2 maps to 03Track03.mp3: the two-digit number,
		// "Track", then the number again.
		assertPlaying("http://belvavan.example/BelvaVan/01-alwan/03Track03.mp3");
		// A dialog stays up while the stream prepares, and the AudioPlaying flag is stored; idling
		// the looper closes the dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AudioPlaying", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		File track = local("01-alwan/05Track05.mp3");
		track.getParentFile().mkdirs();
		track.createNewFile();
		// With the network gone, the play can only come from the empty local file, and a local
		// play opens no dialog.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The reset makes the null check below see only dialogs opened by this click.
		ShadowDialog.reset();
		clickRow(4);
		assertPlaying(track.getPath());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noNetworkAndNoDownloadPlaysNothing()
	{
		open(0);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		clickRow(0);
		// With no network and no local file, a toast is shown and no player is created.
		assertEquals("عفواً, لا يمكن تحميل ملف الصوت بدون انترنت يرجى التأكد من الاتصال بالشبكة", ShadowToast.getTextOfLatestToast());
		assertNull(player());
	}

	@Test
	public void playPauseAndResume()
	{
		open(0);
		click(R.id.play);
		MediaPlayer player = player();
		assertPlaying("http://belvavan.example/BelvaVan/01-alwan/01Track01.mp3");
		assertEquals("Track 1 Playing", label());
		assertPlayShown(false);

		click(R.id.pause);
		assertFalse(player.isPlaying());
		assertEquals("Track 1 Paused", label());
		assertPlayShown(true);

		click(R.id.play);
		// Resuming after a pause reuses the same MediaPlayer object.
		assertSame(player, player());
		assertTrue(player.isPlaying());
		assertEquals("Track 1 Playing", label());
		assertPlayShown(false);
	}

	@Test
	public void nextAndPreviousWrapToTrackOne()
	{
		// Album 12 is 13-davidheart with 9 tracks. Previous with nothing playing starts track 1,
		// and next from row 8, the last row, wraps to track 1.
		open(12);
		click(R.id.prvTrack);
		assertPlaying("http://belvavan.example/BelvaVan/13-davidheart/01Track01.mp3");
		click(R.id.nextTrack);
		assertPlaying("http://belvavan.example/BelvaVan/13-davidheart/02Track02.mp3");
		clickRow(8);
		click(R.id.nextTrack);
		assertPlaying("http://belvavan.example/BelvaVan/13-davidheart/01Track01.mp3");
		assertPlayShown(false);
	}

	@Test
	public void endOfTrackPlaysTheNextThenTrackOne()
	{
		open(12);
		clickRow(7);
		// At 1000 ms per track, one second ends track 8 and starts track 9, and the next second
		// wraps to track 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertPlaying("http://belvavan.example/BelvaVan/13-davidheart/09Track09.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertPlaying("http://belvavan.example/BelvaVan/13-davidheart/01Track01.mp3");

		// With no network the next track can't start, so the controller still shown and the pause button find no player.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(player());
		click(R.id.pause);
		assertPlayShown(true);
	}

	@Test
	public void mediaControllerDrivesThePlayer()
	{
		open(0);
		click(R.id.play);
		// Idling lets the work posted by play run before the controller is read.
		shadowOf(Looper.getMainLooper()).idle();
		MediaController controller = ReflectionHelpers.getField(activity, "mediaController");
		controller.hide();
		// An ACTION_DOWN at (10,10) on the activity is what brings the hidden controller back.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(controller.isShowing());

		controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertFalse(player().isPlaying());
		assertPlayShown(true);
		// The seek bar carries the framework id mediacontroller_progress, not an app id.
		SeekBar progress = (SeekBar) controller.findViewById(Resources.getSystem().getIdentifier("mediacontroller_progress", "id", "android"));
		// fromUser true makes this a seek to 500 ms of the 1000 ms track; the idle lets it land.
		shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, player().getCurrentPosition());

		controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		assertTrue(player().isPlaying());
		assertPlayShown(false);
	}

	@Test
	public void audioFocusChangesDriveThePlayer()
	{
		open(0);
		click(R.id.play);
		MediaPlayer player = player();
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		// Ducking lowers the volume to 0.1 and keeps playing; a later GAIN restores 1.0 and ends a
		// transient pause.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player.isPlaying());
		assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0);

		click(R.id.pause);
		// After a user pause, regaining focus must not restart playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(player.isPlaying());

		// A permanent loss releases the player, so its state is END, and clears the field.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(player());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// Play after a pause whose player was lost starts the track again, and a later gain resumes it.
		click(R.id.play);
		assertPlaying("http://belvavan.example/BelvaVan/01-alwan/01Track01.mp3");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player().isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// GAIN after a permanent loss creates a player again.
		assertNotNull(player());
	}

	@Test
	public void backOrRotationStopsThePlayer()
	{
		open(0);
		click(R.id.play);
		MediaPlayer player = player();
		// Back releases the player and finishes the activity.
		activity.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(activity.isFinishing());

		open(0);
		click(R.id.play);
		player = player();
		// recreate() destroys the old instance, so a configuration change also releases its
		// player.
		screen.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void downloadAllFetchesWhatIsNotThere() throws Exception
	{
		// The server holds tracks 1 to 8, sized 5001 to 5008 bytes, plus image.png; track 9 is
		// missing, and track 1 already exists locally as one byte.
		File album = serve("13-davidheart");
		for (int i = 1; i <= 8; i++)
		{
			Files.write(new File(album, "0" + i + "Track0" + i + ".mp3").toPath(), new byte[5000 + i]);
		}
		Files.write(new File(album, "image.png").toPath(), new byte[] {1, 2, 3});
		File kept = local("13-davidheart/01Track01.mp3");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), new byte[] {9});

		open(12);
		click(R.id.downloadAll);
		awaitDownloads();

		for (int i = 2; i <= 8; i++)
		{
			String name = "0" + i + "Track0" + i + ".mp3";
			assertArrayEquals(Files.readAllBytes(new File(album, name).toPath()), Files.readAllBytes(local("13-davidheart/" + name).toPath()));
			assertTrue(ShadowToast.showedToast(name + " Download completed"));
		}
		// Track 2 is 5002 bytes, and 5002/1024 truncates to 4, giving 4 KB.
		assertTrue(ShadowToast.showedToast("02Track02.mp3 Download Started File Size 4 KB"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(local("13-davidheart/image.png").toPath()));
		// An existing local file is skipped by name alone, so the one-byte copy stays.
		assertTrue(ShadowToast.showedToast("01Track01.mp3 already Exist"));
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(kept.toPath()));
		// Track 9's 404 gives the file-not-found message and leaves no local file.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_message_file_not_found)));
		assertFalse(local("13-davidheart/09Track09.mp3").exists());
	}

	@Test
	public void cancelingTheConnectingDialogStopsTheLastStartedDownload() throws Exception
	{
		File album = serve("12-teachme");
		Files.write(new File(album, "01Track01.mp3").toPath(), new byte[3000]);
		// image.png, the last download started, is a pipe: the server sends what this test writes.
		File image = new File(album, "image.png");
		// A pipe blocks the server's copy until this test writes to it, and its size reads 0,
		// which the JDK HttpServer sends as a chunked body.
		assertEquals(0, new ProcessBuilder("mkfifo", image.getPath()).start().waitFor());
		File partial = local("12-teachme/image.png");

		open(11);
		click(R.id.downloadAll);
		try (FileOutputStream body = new FileOutputStream(image))
		{
			body.write(new byte[4096]);
			// Once the partial file exists, the first bytes have arrived and the download is held
			// mid-transfer.
			while (!partial.exists())
			{
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// Cancelling the connecting dialog stops the download in flight; the idle runs that
			// cancel on the main thread.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			// More bytes wake the blocked read so that the thread sees the cancel, and closing the
			// pipe then ends the body.
			body.write(new byte[4096]);
		}
		awaitDownloads();

		// The canceled download deletes its partial file, while the track that finished earlier
		// keeps its completion toast.
		assertFalse(partial.exists());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.user_message_download_canceled)));
		assertFalse(ShadowToast.showedToast("image.png Download completed"));
		assertTrue(ShadowToast.showedToast("01Track01.mp3 Download completed"));
	}

	@Test
	public void badUrlAndBrokenConnectionGiveTheirMessages() throws Exception
	{
		File image = new File(serve("01-alwan"), "image.png");
		assertEquals(0, new ProcessBuilder("mkfifo", image.getPath()).start().waitFor());
		File partial = local("01-alwan/image.png");
		open(0);
		// run() on the test thread with a null URL gives the bad-URL message.
		new DownloaderThread(activity, null, null).run();
		// The connection breaks midway: the partial file goes, so a second try fetches it again.
		Thread download = new DownloaderThread(activity, "http://belvavan.example/BelvaVan/01-alwan/image.png", "01-alwan");
		download.start();
		try (FileOutputStream body = new FileOutputStream(image))
		{
			body.write(new byte[4096]);
			while (!partial.exists())
			{
				Thread.sleep(10);
			}
			// Stopping the server after the first bytes breaks the connection mid-body.
			albumServer.stop(0);
		}
		download.join();
		// Idling shows the toasts that both downloads posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_message_bad_url)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_message_general)));
		assertFalse(partial.exists());
	}
}
