/*
 * Shows the tracks of one album and plays them one at a time with a single MediaPlayer. The album
 * is picked by an index read from the default preferences. Each track is streamed from a server,
 * or played from a copy already on external storage. Every track button and list tap first stops
 * and releases the current player, then calls playTracks. playTracks resolves the path, requests
 * audio focus (whose gain case creates a player when none exists), and prepares and starts it on a
 * background task; on completion nextTrack advances and wraps. The download button starts one
 * DownloaderThread per track plus one for the album image, and activityHandler turns download
 * messages into toasts and dialogs.
 */
package com.belvavan.creativedesigns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the focus listener, the prepared listener and the MediaController's
 * control, so the controller's play, pause and seek buttons call start, pause and seekTo below.
 */
@SuppressLint("HandlerLeak")
public class TracksList extends Activity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl
{
    /**
     * The play and pause icons share one spot: each handler makes one visible and the other
     * invisible.
     */
    ImageView playAlbum, pauseTrack;
    TextView currenttrackName;
    /**
     * Index into albums, albumtracksNum and albumsNames, read from the preference key AlbumID with
     * default 0; this class reads that key but never writes it.
     */
    int albumID;
    String[] data_array;
    /**
     * Saved to preferences whenever a handler changes it; while true, playTracks only shows the
     * controller instead of loading a track.
     */
    Boolean AudioPlaying;
    String TrackPath;    
    public static final String PREFS_NAME = "MyPrefsFile";
    static SharedPreferences settings;
    SharedPreferences.Editor editor;
    private TracksList thisActivity;
    private MediaController mediaController;	
    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler(); 
    /**
     * Set by getTrackPath: true when the track file exists on external storage, which lets
     * playTracks go ahead without a network.
     */
    Boolean playingLocally = false;
    Boolean playAll = false;
    Boolean playNextTrack = false;
    /**
     * Set by a pause from the icon or the controller; the play icon then resumes the same player,
     * and the focus-gain case keeps it paused.
     */
    Boolean pausePressed = false;
    /**
     * The three arrays below are parallel and indexed by albumID; each holds 13 entries.
     */
    static int[] albums = {R.drawable.ic_alwan, R.drawable.ic_atfal, R.drawable.ic_c4c, R.drawable.ic_farhaneen, R.drawable.ic_hadootah, R.drawable.ic_panorama1, R.drawable.ic_panorama2,
    		R.drawable.ic_t3lmo, R.drawable.ic_thanks,R.drawable.ic_adventure,R.drawable.ic_hearsme,R.drawable.ic_teachme,R.drawable.ic_davidheart};
    /**
     * Track count per album: it sets the list length and the download count, and bounds
     * currentTrack in playTracks and nextTrack; e.g. albumID 2 has 22 tracks.
     */
    int[] albumtracksNum = {11,11,22,13,10,30,28,16,11,11,13,1,9};
    /**
     * Folder names used both on the server and under external storage.
     */
    String[] albumsNames={"01-alwan", "02-atfal","03-c4c","04-farhaneen","05-hadootah","06-panorama1","07-panorama2","08-t3lmo","09-thanks","10-adventure","11-hearsme","12-teachme","13-davidheart"};
    /**
     * Track numbers are 1-based, running from 1 to the album's track count.
     */
    int currentTrack = 1;
    String TrackName;
    String fileName;
    /**
     * pd is the spinner shown while a streamed track prepares; progressDialog belongs to downloads
     * and is driven by activityHandler.
     */
    private ProgressDialog pd;
    private ProgressDialog progressDialog;
    /**
     * These are the what codes handled by activityHandler; MESSAGE_DOWNLOAD_CANCELED is also sent
     * by the connecting dialog's cancel message.
     */
    public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
    public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
    public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
    public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
    public static final int MESSAGE_CONNECTING_STARTED = 1004;
    public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
    public static final int Message_File_Exists = 1006;
    /**
     * Download overwrites this for every file it starts, so it holds only the most recently
     * started thread.
     */
    private Thread downloaderThread;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
    	super.onCreate(savedInstanceState);   
    	thisActivity = this;
    	downloaderThread = null;
        progressDialog = null;
    	setContentView(R.layout.activity_tracks_list);

		// Must run before the image and list are built, since both index the arrays by albumID.
		RestorePreferences();
		
        ImageView albumImage =(ImageView) findViewById(R.id.albumImage);
        albumImage.setImageResource(albums[albumID]);
    	
        // One label per track, e.g. 11 tracks gives "Track 1" to "Track 11".
        data_array = populateString(albumtracksNum[albumID]);

        currenttrackName = (TextView) findViewById(R.id.txtrackname);
        currenttrackName.setText("");
        
		ListView tracksList =(ListView)findViewById(R.id.albumTracksList);
		ArrayAdapter<String> arrayAdapter =     
          new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data_array);
		tracksList.setAdapter(arrayAdapter); 
		
        ImageView downloadAlbum =(ImageView) findViewById(R.id.downloadAll);
        downloadAlbum.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
			{
				Download(albumsNames[albumID],albumtracksNum[albumID]);
			}
		});
		
        ImageView playPrv =(ImageView) findViewById(R.id.prvTrack);
		playPrv.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Every track change releases the current player, because the focus-gain case only
				// creates a new one when mediaPlayer is null. It also clears AudioPlaying so that
				// playTracks loads the track instead of just showing the controller.
				try
				{
					if(mediaPlayer != null)
					{
						mediaPlayer.stop();	
						mediaPlayer.release();
						mediaPlayer = null;
						AudioPlaying = false;
						SavePrefrences();
					}
					else
					{
						AudioPlaying = false;
					}
				}
				catch(Exception ex)
				{
					AudioPlaying = false;
					SavePrefrences();
				}
				

				playAlbum.setVisibility(View.INVISIBLE);
				pauseTrack.setVisibility(View.VISIBLE);
				
				// Pre-decrement: from track 1 this passes 0, which playTracks wraps to track 1,
				// not to the last track.
				playTracks(--currentTrack);
			}
		});
		

		playAlbum =(ImageView) findViewById(R.id.play);
		playAlbum.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{ 
				// Resuming after pause reuses the existing player instead of reloading the track;
				// a player released meanwhile (focus loss) means the track starts afresh.
				// The flag is cleared so the next press starts the current track afresh.
				if(pausePressed && mediaPlayer != null)
				{
					mediaPlayer.start();
					pausePressed = false;
				}
				else
				{
					try
					{
						if(mediaPlayer != null)
						{
							mediaPlayer.stop();	
							mediaPlayer.release();
							mediaPlayer = null;
							AudioPlaying = false;
							SavePrefrences();
						}
						else
						{
							AudioPlaying = false;
						}
					}
					catch(Exception ex)
					{
						AudioPlaying = false;
						SavePrefrences();
					}
					// Restarts currentTrack from its beginning on a fresh player.
					playTracks(currentTrack);
				}
				
				playAlbum.setVisibility(View.INVISIBLE);
				pauseTrack.setVisibility(View.VISIBLE);
				currenttrackName.setText("Track " +currentTrack+" "+"Playing");
			}
		}); 
		
		pauseTrack =(ImageView) findViewById(R.id.pause);
		pauseTrack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{ 
				// With no player, the icons still flip and pausePressed is still set.
				if(mediaPlayer != null) mediaPlayer.pause();

				pausePressed = true;
				

				playAlbum.setVisibility(View.VISIBLE);
				pauseTrack.setVisibility(View.INVISIBLE);
				currenttrackName.setText("Track " +currentTrack+" "+"Paused");
			}
		});
		
        ImageView playNext =(ImageView) findViewById(R.id.nextTrack);
		playNext.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{ 
				try
				{
					if(mediaPlayer != null)
					{
						mediaPlayer.stop();	
						mediaPlayer.release();
						mediaPlayer = null;
						AudioPlaying = false;
						SavePrefrences();
					}
					else
					{
						AudioPlaying = false;
					}
				}
				catch(Exception ex)
				{
					AudioPlaying = false;
					SavePrefrences();
				}
				
				playAlbum.setVisibility(View.INVISIBLE);
				pauseTrack.setVisibility(View.VISIBLE);				
				// From the last track, e.g. 11 of 11, this passes 12, which playTracks wraps to 1.
				playTracks(++currentTrack);
			}
		});
		
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				try
				{
					if(mediaPlayer != null)
					{
						mediaPlayer.stop();	
						mediaPlayer.release();
						mediaPlayer = null;
						AudioPlaying = false;
						SavePrefrences();
					}
					else
					{
						AudioPlaying = false;
					}
				}
				catch(Exception ex)
				{
					AudioPlaying = false;
					SavePrefrences();
				}
				playAlbum.setVisibility(View.INVISIBLE);
				pauseTrack.setVisibility(View.VISIBLE);
				
				// List positions are 0-based and tracks 1-based, so the third row plays track 3.
				currentTrack = position + 1;
				playTracks(currentTrack);
			}
		});
	}

	public void playTracks(int trackNumber)
	{
		// Both ends wrap to 1, so 0 and count+1 alike give track 1, and currentTrack is set to
		// match.
		if(trackNumber <= 0  || trackNumber > albumtracksNum[albumID])
    		currentTrack = trackNumber = 1;
		
		// getTrackPath also sets playingLocally, which the next check and onPreExecute read, so it
		// must run first.
		TrackPath = getTrackPath(albumsNames[albumID], trackNumber);
        if(CheckInternetConnection() || playingLocally)
        {
        	// Focus and the dialog are set up on the UI thread in onPreExecute, the blocking
        	// prepare runs in doInBackground, and the dialog is closed in onPostExecute.
        	new AsyncTask<Void, Void, Void>() 
        	{

				protected void onPreExecute() 
				{
	        		if(!AudioPlaying)
	        		{
	        			// obtain AudioManager
		                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		                
		                // request audio focus
		                int result = audioManager.requestAudioFocus(TracksList.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		                // The request result goes straight into the focus switch.
		                // AUDIOFOCUS_REQUEST_GRANTED has the same value as AUDIOFOCUS_GAIN, so a
		                // granted request takes the gain case, which creates the player
		                // doInBackground then uses.
		                onAudioFocusChange(result);
		                
		                // Only streamed tracks get the spinner; it cannot be cancelled and stays
		                // until onPostExecute.
		                if(!playingLocally)
		            	{
			        		pd = new ProgressDialog(TracksList.this);
			        		pd.setTitle("جاري تحميل ملف الصوت"+"....");
			        		pd.setMessage("يرجى الإنتظار"+"...");
			        		pd.setCancelable(false); 
			        		pd.setIndeterminate(true);
			        		pd.show();
		            	}
	        		}
	        		else
	        		{
	        			// A track is already loaded, so the controls are just revealed.
	        			mediaController.show();
	        		}
	        		
				}

				protected Void doInBackground(Void... params) 
				{					
					try
					{
			    		if(!AudioPlaying)
			    		{
			        		try 
			        		{
			        			// setDataSource, prepare and start must come in this order on the
			        			// new idle player; prepare blocks until a streamed file can play.
			        			mediaPlayer.setDataSource(TrackPath);
			        			mediaPlayer.prepare();
			        			mediaPlayer.start();
			        		    // At the end of a track, the listener releases this player and
			        		    // nulls it so the next focus gain builds a new one, then advances.
			        		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			        		    {

									public void onCompletion(MediaPlayer mp) 
									{
										mediaPlayer.stop();	
				        				mediaPlayer.release();
				        				mediaPlayer = null;
										nextTrack();			        		        
									}
			        		    });
			        		    
			        		    // Only reached once start succeeds; an IOException leaves
			        		    // AudioPlaying false, so the next attempt loads again.
			        		    AudioPlaying = true;
			        		    SavePrefrences();
			        		} 
			        		catch (IOException e) 
			        		{
			        		    Log.e("AudioFileError", "Could not open file " + TrackPath + " for playback.", e);
			        		}
			        		
			    		}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result)
				{
					if(pd != null) 
					{
						pd.dismiss();
					}
				}
			}.execute();			
        }
        else
        {
        	// Shown when there is no network and the file is not on the device.
        	Toast.makeText(getBaseContext(), "عفواً, لا يمكن تحميل ملف الصوت بدون انترنت يرجى التأكد من الاتصال بالشبكة", Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Called from the completion listener. Past the last track it wraps to 1, e.g. after track 9
	 * of 9 comes track 1. Both branches clear AudioPlaying so that playTracks loads the next
	 * track.
	 */
	private void nextTrack()
	{
        try
        {
        	currentTrack++;
        	if(currentTrack > albumtracksNum[albumID])
        	{
        		currentTrack = 1;
        		AudioPlaying = false;
		        playTracks(currentTrack);
        	}
        	else
        	{
        		AudioPlaying = false;
		        playTracks(currentTrack);
        	}
        }
        catch(Exception ex)
        {
        
        }
	}
	
	private String[] populateString(int tracksNumber) 
	{
		String[] populate = new String[tracksNumber];
		
		for(int i=1;i<=tracksNumber; i++)
		{
			try
			{
				populate[i-1] = "Track " + i;
			}
			catch(Exception ex)
			{
				
			}
		}
		return populate;
	}

	/**
	 * Uses the default shared preferences, not PREFS_NAME; a failed read leaves the fields as they
	 * were.
	 */
	private void RestorePreferences()
	{ 
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			albumID = settings.getInt("AlbumID", 0);
			AudioPlaying = settings.getBoolean("AudioPlaying", false);
		}
		catch(Exception e)
		{
			
		}
    }
	
	/**
	 * Persists only AudioPlaying; commit writes synchronously on the calling thread, which can be
	 * the background task.
	 */
	private void SavePrefrences()
	{
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("AudioPlaying", AudioPlaying);
			editor.commit();
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Starts every thread at once, one per track plus one for image.png, with no waiting between
	 * them.
	 */
	private void Download(String albumName, int TracksNum) 
	{
		try
		{
			String FileNameTrack = "";
			String urlInput = "";
			String downloadImage = "";
			for(int i=1;i<=TracksNum; i++)
			{
				// Zero padding matches getTrackPath: track 7 gives /07Track07.mp3 and track 12
				// gives /12Track12.mp3.
				if(i < 10)
					FileNameTrack = "/0" + i + "Track" + "0" + i + ".mp3" ;
				else
					FileNameTrack = "/" + i + "Track" + i + ".mp3" ;
				
				urlInput = "http://belvavan.example/BelvaVan/" + albumName + FileNameTrack; 

				downloaderThread = new DownloaderThread(thisActivity, urlInput, albumName);
                downloaderThread.start();
			}
			
			downloadImage = "http://belvavan.example/BelvaVan/" + albumName + "/image.png" ;

			downloaderThread = new DownloaderThread(thisActivity, downloadImage, albumName);
            downloaderThread.start();
		}
		catch(Exception ex)
		{
			
		}
	}
	 /**
     * Hides the current progress dialog.
     */
    public void dismissCurrentProgressDialog() 
    {
        // Nulling the field makes later progress messages be ignored.
        if (progressDialog != null) 
        {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Displays a simple toast message in the UI thread.
     */
    public void displayMessage(String message) 
    {
        if (message != null) 
        {
            Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created during construction on the main thread, so it uses the main looper: messages posted
     * from download threads are handled on the UI thread.
     */
    public Handler activityHandler = new Handler() 
    {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) 
            {

                case MESSAGE_DOWNLOAD_STARTED:
                    if (msg.obj != null && msg.obj instanceof String) 
                    {
                        String message = (String) msg.obj;
                        displayMessage(message);
                    }
                    break;

                // A file has finished downloading. Shows a toast message to
                // alert the user.
                case MESSAGE_DOWNLOAD_COMPLETE:
                    if (msg.obj != null && msg.obj instanceof String) 
                    {
                        String message = (String) msg.obj;
                        displayMessage(message);
                    }
                    break;

                // Updates the progress bar that is shown to the user to display
                // the current download progress.
                case MESSAGE_UPDATE_PROGRESS_BAR:

                    if (progressDialog != null) 
                    {
                        int currentProgress = msg.arg1;
                        // arg1 carries the progress value.
                        progressDialog.setProgress(currentProgress);
                    }
                    break;

                // Cancels the current Downloader thread (if able) and displays
                // a toast message to the user.
                case MESSAGE_DOWNLOAD_CANCELED:
                    if (downloaderThread != null) 
                    {
                        // Only the most recently started download thread is interrupted.
                        downloaderThread.interrupt();
                    }
                    displayMessage(getString(R.string.user_message_download_canceled));
                    break;

                // Sets up a progress dialog for the connection to the
                // website.
                case MESSAGE_CONNECTING_STARTED:

                    if (msg.obj != null && msg.obj instanceof String) 
                    {
                        String url = (String) msg.obj;

                        // truncates the url string:
                        if (url.length() > 16) 
                        {
                            // URLs longer than 16 characters keep their first 15 plus "...", so a
                            // 16-character URL is shown whole.
                            String tUrl = url.substring(0, 15);
                            tUrl += "...";
                            url = tUrl;
                        }
                        String pdTitle = thisActivity.getString(R.string.progress_dialog_title_connecting);
                        String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_connecting);
                        pdMsg += " " + url;

                        // Replaces any earlier connecting dialog, so only one is shown.
                        dismissCurrentProgressDialog();
                        progressDialog = new ProgressDialog(thisActivity);

                        progressDialog.setTitle(pdTitle);
                        progressDialog.setMessage(pdMsg);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        // Cancelling the dialog sends MESSAGE_DOWNLOAD_CANCELED back to this same
                        // handler.
                        Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
                        progressDialog.setCancelMessage(newMsg);
                        progressDialog.show();
                    }
                    break;
                    
                case Message_File_Exists:
                	if (msg.obj != null && msg.obj instanceof String) 
                	 {
                		 String message = (String) msg.obj;
                         displayMessage(message);

                	 }
                	break;

                // Display a toast message to the user when a connection error is
                // encountered.
                case MESSAGE_ENCOUNTERED_ERROR:
                    if (msg.obj != null && msg.obj instanceof String) 
                    {
                        String message = (String) msg.obj;
                        displayMessage(message);
                    }
                    break;
                default:
                    break;
            }
        }
    };
	
	@Override 	
	public boolean onTouchEvent(MotionEvent event) 
	{ 		
		try 		
		{ 			
			// mediaController is null until the first focus gain, and the catch absorbs that case.
			// Returning false leaves the event unconsumed.
			mediaController.show();  		
		} 		
		catch(Exception e)
		{
			
		}
		return false; 	
	} 	  	  
		  	
	/**
	 * start and pause are called by the controller's buttons and keep the play and pause icons in
	 * step with it.
	 */
	@Override 	
	public void start() 
	{ 		
		try 		
		{
			mediaPlayer.start();
			playAlbum.setVisibility(View.INVISIBLE);
			pauseTrack.setVisibility(View.VISIBLE);
		} 		
		catch(Exception e)
		{
			
		}
	} 	  	  
		  	
	@Override 	
	public void pause() 
	{ 		
		try 		
		{ 			
			mediaPlayer.pause();
			
			// Marks a user pause so that a focus gain does not resume playback.
			pausePressed = true;
			
			playAlbum.setVisibility(View.VISIBLE);
			pauseTrack.setVisibility(View.INVISIBLE);
		} 		
		catch(Exception e)
		{
			
		}
		 		
	} 	  	  
		  	
	@Override 	
	public int getDuration() 
	{ 		
		// These getters return 0 or false with no player, so the controller can be shown before a
		// track loads.
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0; 	
	} 	  	  
		  	
	@Override 	
	public int getCurrentPosition() 
	{ 		
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0; 	
	} 	  	  
		  	
	@Override 	
	public void seekTo(int i) 
	{ 		
		if(mediaPlayer != null) mediaPlayer.seekTo(i); 	
	} 	  	  
		  	
	@Override 	
	public boolean isPlaying() 
	{ 		
		return mediaPlayer != null && mediaPlayer.isPlaying(); 	
	} 	  	  
		  	
	@Override 	
	public int getBufferPercentage() 
	{ 		
		// No buffering progress is reported.
		return 0; 	
	} 	  	  
		  	
	@Override 	
	public boolean canPause() 
	{ 		
		return true; 	
	} 	  	  
		  	
	@Override 	
	public boolean canSeekBackward() 
	{ 		
		return true; 	
	} 	  	  
		  	
	@Override 	
	public boolean canSeekForward() 
	{ 		
		return true; 	
	} 	  	  
		
	public void onPrepared(MediaPlayer mediaPlayer)
	{ 		
		//set the media controller in the activity 		
		try
		{
			// Binds the controller to this activity as its control and anchors it to the audio
			// view. Enabling and showing it for 5000 ms is posted through handler.
			mediaController.setMediaPlayer(this);
			mediaController.setBackgroundColor(Color.BLACK);
			mediaController.setAnchorView(findViewById(R.id.main_audio_view)); 		
			handler.post(new Runnable()
			{ 			
				public void run()
				{ 				
					mediaController.setEnabled(true); 				
					mediaController.show(5000); 			
				} 		
			}); 
		}
		catch(Exception e)
		{
			
		}	
	} 	  	  
		  	
	@Override 	
	public int getAudioSessionId() 
	{ 		
		return 0; 	
	} 
	
  private String getTrackPath(String AlbumName, int TrackNumber)
  {
	  
		try
		{
			

			// Uses the same padding as Download. A file already at <external
			// storage>/BelvaVan/<album>/07Track07.mp3 plays locally, otherwise the same
			// relative path is streamed from the server.
			if(TrackNumber <= 9)
			{
				TrackName = "/" + "0" + TrackNumber + "Track" + "0" + TrackNumber + ".mp3" ;
				fileName = "/BelvaVan/"+ AlbumName + TrackName ;
			}
			else 
			{
				TrackName = "/" + TrackNumber + "Track" + TrackNumber + ".mp3" ;
				fileName = "/BelvaVan/"+ AlbumName + TrackName ;
			}
			
			// fileName begins with "/", so plain concatenation yields a valid path under external
			// storage.
			File outFile = new File(Environment.getExternalStorageDirectory() + fileName);
			
			if(!outFile.exists()) 
			{
				TrackPath = "http://belvavan.example" + fileName;
				playingLocally = false;
			}
			else
			{
				TrackPath  = Environment.getExternalStorageDirectory() + fileName;
				playingLocally = true;
			}
			
		}
		catch(Exception ex)
		{
			
		}
		
		// If an exception is thrown, the previous TrackPath is returned unchanged.
		return TrackPath;
  }
  
  private Boolean CheckInternetConnection()
  {
	  Boolean connection;
	  try
	  {
		// A network that is still connecting counts as online, and any failure reports offline.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
	      // return false unless a network is connected or connecting
		if (netInfo != null && netInfo.isConnectedOrConnecting()) 
		{
			connection = true;
		}
		else
		{
			connection = false;
		}  
	  }
	  catch(Exception ex)
	  {
		  connection = false;
	  }
	
	return connection; 
  }
  
	public
	void onAudioFocusChange(int focusChange) 
	{
		// Called by the system on focus changes and directly by playTracks with the request
		// result; with no player, the loss cases fall into their catch.
		switch (focusChange) 
		{
		    case AudioManager.AUDIOFOCUS_GAIN:
		        // resume playback
		        try
		        {
			        // Gain order: create a player if there is none, else keep a user pause, else
			        // resume.
			        if (mediaPlayer == null) 
			        	initMediaPlayer();
			        else if (pausePressed) 
			        	mediaPlayer.pause();
			        else if (!mediaPlayer.isPlaying()) 
			        	mediaPlayer.start();
			        // Restores full volume after a duck to 0.1.
			        mediaPlayer.setVolume(1.0f, 1.0f);
		        }
		        catch(Exception ex)
		        {
		        	
		        }
		        break;
		
		    case AudioManager.AUDIOFOCUS_LOSS:
		        // Lost focus for an unbounded amount of time: stop playback and release media player
		    	try
		        {
		    		if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			        mediaPlayer.release();
			        // Nulling here lets the next play create a fresh player through the gain case.
			        mediaPlayer = null;
		        }
		        catch(Exception ex)
		        {
		        	
		        }		        
		        break;
		
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		        // Lost focus for a short time: pause playback without
		        // releasing the media player
		    	try
		        {
		        	if(mediaPlayer.isPlaying()) mediaPlayer.pause();
		        }
		        catch(Exception ex)
		        {
		        	
		        }
		        break;
		
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		        // Lost focus for a short time, but it's ok to keep playing
		        // at an attenuated level
		    	try
		        {
		        	// Ducks both channels to 10%; the next gain restores 1.0.
		        	if(mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
		        }
		        catch(Exception ex)
		        {
		        	
		        }
		        break;
		}
	}
  
	private
	void initMediaPlayer()
	{
		try
		{
			// The player and a new controller are created together, and onPrepared attaches the
			// controller.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			// A new player is not paused by the user.
			pausePressed = false;
			mediaController = new MediaController(this);
		}
	    catch(Exception ex)
	    {
	    	
	    }
	}

	@Override
	public void onBackPressed() 
	{
		try
		{
			// Stops and releases the player before the activity finishes.
			if(mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		}
		catch(Exception ex)
		{
			
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Leaving the screen otherwise, e.g. on rotation, also stops and releases the player and
		// gives up the audio focus.
		try
		{
			if(mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch(Exception ex)
		{
			
		}
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		// Runs after focus is abandoned, so no focus callbacks reach the destroyed activity.
		super.onDestroy();
	}
  
}
