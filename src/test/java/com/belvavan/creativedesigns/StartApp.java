/*
 * Runs the app once as a JUnit test so that it starts without a device. It fixes media durations
 * in the host and, if an album folder exists, routes HTTP through a local AlbumServer. It then
 * resolves the launcher activity from the manifest rather than by class name and prints the
 * visible views that carry app ids.
 */
package com.belvavan.creativedesigns;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import albumserver.AlbumServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, with Robolectric as its Android host: the host's part and no more. It gives the
 * host's MediaPlayer the media info that a device's decoder would find, points the album server's
 * host at the stand-in from stubs/ when the folder -Dalbums (default: albums) is there, launches the
 * manifest's launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Every data source reports 180000 ms with no preparation delay, so prepare and play
		// complete in the host.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		File albums = new File(System.getProperty("albums", "albums"));
		if (albums.isDirectory())
		{
			// Port 0 lets the OS choose a free port, which is read back below for the proxy port.
			HttpServer server = AlbumServer.start(albums, 0);
			// Plain http requests made through java.net then go to localhost, and the server maps
			// the whole URL path onto the folder.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		// If the manifest has no MAIN/LAUNCHER activity, launcher is null and the next line throws
		// a NullPointerException.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws a ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the tree printed is the
		// resumed screen.
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first and prints one line per visible view with an app id; a hidden
	 * view cuts off its whole subtree.
	 */
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// The top byte of a resource id is its package, and 0x7f is the app's own, so framework
		// views are passed over but still walked.
		if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f)
		{
			String name = view.getResources().getResourceEntryName(view.getId());
			if (view instanceof TextView)
			{
				// Buttons are TextViews too, so they are printed with their text.
				System.out.println(name + ": \"" + ((TextView) view).getText() + "\"");
			}
			else if (view instanceof AdapterView)
			{
				System.out.println(name + ": " + ((AdapterView<?>) view).getCount() + " rows");
			}
			else
			{
				System.out.println(name);
			}
		}
		// AdapterView children are adapter-made rows, already summed as the count above, so they
		// are not walked.
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
