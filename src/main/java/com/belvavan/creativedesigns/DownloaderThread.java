package com.belvavan.creativedesigns;

import android.os.Environment;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloaderThread extends Thread
{


	String TrackName;
		Boolean fileExist=false;
		private TracksList parentActivity;
		private String downloadUrl = "";
		private static final int DOWNLOAD_BUFFER_SIZE = 4096;
		String albumName;
		
		public DownloaderThread(TracksList thisActivity, String inUrl,String albumName)
		{

			// A null URL leaves downloadUrl empty and albumName null, so new URL fails and the
			// bad-URL error (MESSAGE_ENCOUNTERED_ERROR) is sent.
			if(inUrl!= null)
			{
				downloadUrl = inUrl;  
				this.albumName = albumName ;
			}

			parentActivity = thisActivity;
		}

		@Override  
		public void run()
		{
			Message msg = Message.obtain(parentActivity.activityHandler, 
					TracksList.MESSAGE_CONNECTING_STARTED,
					0, 
					0, downloadUrl);     
			parentActivity.activityHandler.sendMessage(msg);

			File outFile = null;
			try
			{
				// Create a URL for the desired page
				URL url = new URL(downloadUrl);

				// Create a connection to that URL.
				URLConnection conn  = url.openConnection();
				conn.setUseCaches(false);

				int fileSize = conn.getContentLength();

				String filePath = "file.bin";

				// Get a filename for local store from the web
				int lastSlashIndex = url.toString().lastIndexOf('/');
				if(lastSlashIndex >= 0)
				{

					filePath = "/BelvaVan/"+this.albumName;
					String trackFilePath = "";			

					
					File dirs = new File(Environment.getExternalStorageDirectory()+filePath);

					// The track name is everything after the last slash: ".../songs/abc.mp3" gives
					// "abc.mp3", saved under external storage at /BelvaVan/<album>/abc.mp3.
					TrackName = url.toString().substring(lastSlashIndex + 1);
					trackFilePath =  filePath+"/"+url.toString().substring(lastSlashIndex + 1);


					
					// Existing files are looked for only when the album folder already existed,
					// since a newly created folder cannot hold the track.
					if(!dirs.exists())
					 {
					    dirs.mkdirs();
					 }
					else
					{										
						fileExist = checkFileExist(trackFilePath);						
					}
					
					filePath = trackFilePath;

				}

				if(filePath.equals(""))
				{
					filePath = "file.bin";
				}

				if(!fileExist ){
				// getContentLength returns -1 when the size is unknown, which gives 0 KB here;
				// 5,000,000 bytes gives 4882 KB.
				int fileSizeInKB = fileSize/ 1024;
				String messageText = TrackName + " Download Started File Size "+ Integer.toString(fileSizeInKB) + " KB"; 				
						msg = Message.obtain(parentActivity.activityHandler, 
						TracksList.MESSAGE_DOWNLOAD_STARTED,
						0, 
						0, messageText);     
				parentActivity.activityHandler.sendMessage(msg);
				
					// Get an input stream for reading
				BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

				// Setup a buffered file output stream 
				outFile = new File(Environment.getExternalStorageDirectory()+filePath);

				// This truncates any file at the path; it is reached only when fileExist is false.
				FileOutputStream fileStream = new FileOutputStream(outFile);
				BufferedOutputStream out = new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);


				byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];

				int byteContent = 0;
				int totalBytesRead = 0;

				// Stops at end of stream, when read returns -1, or once the thread is interrupted;
				// the interrupt is checked only between reads.
				while(!isInterrupted() && (byteContent = in.read(data, 0, data.length)) >= 0)
				{             
					out.write(data, 0, byteContent);

					// These two lines are solely for user feedback of the download progress
					totalBytesRead += byteContent;
					// Progress is reported in whole KB as arg1.
					int totalBytesReadInKB = totalBytesRead/ 1024;

					msg = Message.obtain(parentActivity.activityHandler, 
							TracksList.MESSAGE_UPDATE_PROGRESS_BAR, 
							totalBytesReadInKB, 
							0);     

					parentActivity.activityHandler.sendMessage(msg);

				}

				// The buffered stream is closed first so its remaining bytes are flushed into the
				// file.
				out.close();
				fileStream.close();
				in.close();


				// After a cancel the partial file is deleted and no completion message is sent.
				if(isInterrupted())
				{
					// The user cancelled the download
					// delete the local file 
					outFile.delete();
					return;
				}
				
				String completedMessageText = TrackName + " Download completed";
				msg = Message.obtain(parentActivity.activityHandler, 
						TracksList.MESSAGE_DOWNLOAD_COMPLETE,
						0, 
						0, completedMessageText);     
				parentActivity.activityHandler.sendMessage(msg);

				}
				else
				{					
					String messageText = TrackName + " already Exist";    
					Message message = Message.obtain(parentActivity.activityHandler , 
									TracksList.Message_File_Exists, 
									0, 
									0, messageText);     
					parentActivity.activityHandler.sendMessage(message);										

				}
			}
			catch (MalformedURLException e)
			{
				String messageText = parentActivity.getString(R.string.error_message_bad_url);
				msg = Message.obtain(parentActivity.activityHandler, 
						TracksList.MESSAGE_ENCOUNTERED_ERROR,
						0, 
						0, messageText);     
				parentActivity.activityHandler.sendMessage(msg);           
			}
			catch (FileNotFoundException e)
			{
				String messageText = parentActivity.getString(R.string.error_message_file_not_found);
				msg = Message.obtain(parentActivity.activityHandler, 
						TracksList.MESSAGE_ENCOUNTERED_ERROR,
						0, 
						0, messageText);     
				parentActivity.activityHandler.sendMessage(msg);
			}
			catch (Exception e)
			{
				// A download broken midway leaves no partial file that would pass for the track.
				if(outFile != null)
				{
					outFile.delete();
				}
				String messageText = parentActivity.getString(R.string.error_message_general);
				msg = Message.obtain(parentActivity.activityHandler, 
						TracksList.MESSAGE_ENCOUNTERED_ERROR,
						0, 
						0, messageText);     
				parentActivity.activityHandler.sendMessage(msg);
			}
		}
		
		//check File Exist or not
		
		private Boolean checkFileExist(String filePath)
		{	
			File f1 = new File(Environment.getExternalStorageDirectory()+filePath);
			 if (!f1.exists()) {
			        return false;
			    }    
		return true;						
		}
		
}
