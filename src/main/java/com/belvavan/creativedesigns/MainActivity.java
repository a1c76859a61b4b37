/*
 * Shows every album cover from TracksList.albums in a Gallery. A tap stores the tapped position as
 * AlbumID in the default shared preferences and then starts TracksList with an intent that carries
 * no extras. The preference is therefore the only channel that carries the choice between the two
 * screens.
 */
package com.belvavan.creativedesigns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Gallery coverflow = (Gallery) findViewById(R.id.coverflow);
		// The adapter's positions are indexes into TracksList.albums, and the click handler below
		// stores that same index as the album.
		coverflow.setAdapter(new BaseAdapter()
		{
			public int getCount()
			{
				return TracksList.albums.length;
			}

			public Object getItem(int position)
			{
				return TracksList.albums[position];
			}

			public long getItemId(int position)
			{
				// An item's id is its position, so the id and position passed to onItemClick
				// always match.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Each call builds a new ImageView and does not reuse convertView; the albums
				// entry is used as a drawable resource id.
				ImageView cover = new ImageView(MainActivity.this);
				cover.setImageResource(TracksList.albums[position]);
				return cover;
			}
		});

		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// TracksList reads the chosen album from AlbumID in the default preferences.
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("AlbumID", position).commit();
				// commit() writes synchronously, so AlbumID is already stored when TracksList is
				// created and reads it.
				startActivity(new Intent(MainActivity.this, TracksList.class));
			}
		});
	}
}
