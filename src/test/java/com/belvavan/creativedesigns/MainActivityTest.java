/*
 * Checks the hand-off from the cover gallery to the album screen under Robolectric: the gallery
 * has 13 covers, a click on cover 4 stores AlbumID 4, and the TracksList built from the started
 * intent shows that album's cover.
 */
package com.belvavan.creativedesigns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void choosingACoverOpensThatAlbum()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Gallery coverflow = (Gallery) main.findViewById(R.id.coverflow);
		// 13 is the length of TracksList.albums, since getCount returns it directly.
		assertEquals(13, coverflow.getAdapter().getCount());

		// A null view is enough here; only the position reaches the listener's preference write,
		// and id 4 matches getItemId.
		coverflow.performItemClick(null, 4, 4);

		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("AlbumID", -1));
		Intent next = shadowOf(main).getNextStartedActivity();
		// The recorded intent has no extras, so the cover that shows can only come from the
		// AlbumID written above.
		TracksList tracks = Robolectric.buildActivity(TracksList.class, next).setup().get();
		ImageView cover = (ImageView) tracks.findViewById(R.id.albumImage);
		// getCreatedFromResId gives the drawable resource the image was loaded from, so this
		// checks the cover of album 4.
		assertEquals(R.drawable.ic_hadootah, shadowOf(cover.getDrawable()).getCreatedFromResId());
	}
}
