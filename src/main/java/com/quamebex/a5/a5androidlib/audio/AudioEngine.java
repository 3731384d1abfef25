package com.quamebex.a5.a5androidlib.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * AudioEngine plays audio files read from jar URLs, keeping one
 * MediaPlayer per file path.
 */
public class AudioEngine {
	
	private static final String TAG="A5_And_AudioEngine";	
	private Context context;

	private HashMap<String, MediaInfo> mediaMap;

	
	private final String TMP_PREFIX = "stream2file";
	private final String TMP_SUFFIX = ".tmp";
	
	private class MediaInfo {
		String filePath=null;
		MediaPlayer mediaPlayer=null;
		File cachedFile=null;
		Integer fileLength=0;
	}
	
	
	// Constructor
	public AudioEngine(Context context) {
		Log.d(TAG, "Constructor, AudioEngine");
		this.context = context;
		// Clears temp files left in the cache directory by an earlier run before any new ones are
		// made.
		deleteTmpFiles();
		
		mediaMap = new HashMap<String, MediaInfo>();
	}
	
	/**
	 * AudioEngine - Preload the media stored in mediafile so it can be played back later
	 * @param mediaFilePath
	 */	
	public void preload(String mediaFilePath) {
		
		Log.d(TAG, "preload: " + mediaFilePath);
		if (!mediaMap.containsKey(mediaFilePath)) {
		
			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.filePath = mediaFilePath;
			// A failed read adds nothing to the map, so a later preload or play tries the jar
			// again.
			boolean isFileCached = readFromJar(mediaInfo);
	
			if (isFileCached) {
				mediaInfo.mediaPlayer = new MediaPlayer();
				boolean isPrepped = prepMediaPlayer(mediaInfo);
				if (!isPrepped) {
					Log.w(TAG, "preload: preparing mediaPlayer failed");
					mediaInfo.mediaPlayer.release();
					mediaInfo.mediaPlayer = null;
				}
				// The entry is stored even when preparing fails, with no player, so play prepares a
				// new one from the cached file.
				mediaMap.put(mediaFilePath, mediaInfo);
			} else {
				Log.w(TAG, "not able to read file from jar, perhaps it does not exist");
			}
		}
	}
		
	/**
	 * AudioEngine - Play an audio item stored in mediaFile, if mediaFile exists.
	 * 
	 * @param mediaFilePath path to file name
	 * 		
	 */
	public void play(String mediaFilePath) {
		Log.d(TAG, "play");
		
		MediaInfo mediaInfo;
		// See if it exists
		if (mediaMap.containsKey(mediaFilePath)) {

			mediaInfo = mediaMap.get(mediaFilePath);
				

		} else {
			// If not create new MediaInfo to hold data
			mediaInfo = new MediaInfo();	
			mediaInfo.filePath = mediaFilePath;
			// The entry is stored before the read is tried, so a failed read still leaves an entry
			// with no player, and pause, resume, stop and jumpTo just log for it.
			mediaMap.put(mediaFilePath, mediaInfo);
		
		}		
		
		if (mediaInfo.mediaPlayer!= null) {
			// We already have a media player set up
			if (!mediaInfo.mediaPlayer.isPlaying()) {
				Log.d(TAG, "play: mediaPlayer.start from preloaded");
				mediaInfo.mediaPlayer.start();
			}
			
		} else {
			// There is no media player so we need to
			// Create on and play it
			boolean isFileCached;
			// A released player leaves cachedFile in place, so replaying reuses the temp file and
			// skips reading the jar again.
			if (mediaInfo.cachedFile != null) {
				isFileCached=true;
			} else {
				isFileCached = readFromJar(mediaInfo);
			}
			
			if (isFileCached) {
				try {
					// readFromJar can report success only after it sets cachedFile, so this check
					// matters when cachedFile was already present but the player was released.
					if (mediaInfo.cachedFile != null) {
						mediaInfo.mediaPlayer = new MediaPlayer();
						boolean isPrepped = prepMediaPlayer(mediaInfo);
						if (isPrepped) {
							Log.d(TAG, "play: mediaPlayer.start");
							mediaInfo.mediaPlayer.start();
						} else {
							Log.w(TAG, "play: preparing mediaPlayer failed");
							mediaInfo.mediaPlayer.release();
							mediaInfo.mediaPlayer = null;
						}
	

					} else {
						Log.w(TAG, "play: Failed to to find cachedFile " + mediaFilePath);
					}
				} catch (Exception e) {
					Log.w(TAG, "play: Failed to start mediaPlayer for " + mediaFilePath + " with message " + e.getMessage());
				}
				
			} else {
				Log.w(TAG, "not able to read file from jar, perhaps it does not exist");
			}
		}
	}	  

	private boolean prepMediaPlayer(MediaInfo mediaInfo) {
		boolean isPrepped = false;
		// All four fields must be set, so a MediaInfo whose jar read failed is never handed to the
		// player.
		if ((mediaInfo!= null) && (mediaInfo.mediaPlayer!=null) && (mediaInfo.filePath != null) && (mediaInfo.cachedFile != null)) {
			final String mPath = mediaInfo.filePath;
			
			// Set up a call back
			if (mediaInfo.filePath.contains("Dialogue")) {
				// Set up callback if dialogue
				mediaInfo.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						Log.d(TAG, "prepMediaPlayer: MediaPlayer playback completed" + mPath);
						// Sends the finish callback to the Unity object "AudioController" only for
						// paths containing "Dialogue", then releases the player, so a later play
						// of the same path builds a new player from the cached file.
						UnityPlayer.UnitySendMessage("AudioController", "AEcallback_SentenceAudioDidFinishPlayback", "success");
						releaseMedia(mPath);
						
					}
				});
			}

			Log.d(TAG, "prepMediaPlayer: mediaPlayer.setDataSource" + mediaInfo.cachedFile.getAbsolutePath());
			try {
				// The player keeps its own copy of the descriptor, so the stream is closed once
				// setDataSource returns.
				FileInputStream fs = new FileInputStream(mediaInfo.cachedFile);
				mediaInfo.mediaPlayer.setDataSource(fs.getFD());
				fs.close();
				Log.d(TAG, "prepMediaPlayer: mediaPlayer.prepare");  
				// prepare() blocks the calling thread until the source is ready.
				mediaInfo.mediaPlayer.prepare();
				// Paths containing "BGM" loop until stopped; every other path plays once.
				if (mediaInfo.filePath.contains("BGM")) {
					mediaInfo.mediaPlayer.setLooping(true);	
				} else {
					mediaInfo.mediaPlayer.setLooping(false);
				}
				isPrepped = true;
			} catch (FileNotFoundException e) {
				Log.w(TAG, "prepMediaPlayer: FileNotFoundException: can't prepare mediaPlayer is not initialized" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.w(TAG, "prepMediaPlayer: IOException: can't prepare mediaPlayer is not initialized" + e.getMessage());
				e.printStackTrace();
			}	

			
		} else {
			Log.w(TAG, "prepMediaPlayer: can't prepare mediaPlayer is not initialized");
		}
		return isPrepped;
	}
	
	/**
	 * getFileLength - get length of file
	 * 
	 * @param mediaFilePath
	 * @return length of file in milliseconds
	 */
	public int getFileLength(String mediaFilePath) {
		int fileLength=0;
    	if (mediaMap.containsKey(mediaFilePath)) {
    		MediaInfo mInfo = mediaMap.get(mediaFilePath);
    		if (mInfo.fileLength != null) {
    			fileLength = mInfo.fileLength;
    		}
    	}
		
		// Returns 0 for unknown paths and when the read failed.
		return fileLength;
	}
	
	/**
	 * AudioEngine - Pause player
	 * 
	 * @param mediaFilePath path to file name
	 */	
	public void pause (String mediaFilePath) {
		if (mediaMap.containsKey(mediaFilePath)) {
			boolean playerAvailable = false;

			MediaPlayer mPlayer = mediaMap.get(mediaFilePath).mediaPlayer;
			if (mPlayer != null) {
				playerAvailable = true;
			}		
			
			try {
				if (playerAvailable && mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					Log.d(TAG, "pause: mediaPlayer for path " + mediaFilePath + " not initialized!");
				}
			} catch (Exception e) {
				Log.d(TAG, "pause: Failed to pause mediaPlayer for " + mediaFilePath + " with message " + e.getMessage());
			}
		} else {
			Log.d(TAG, "pause: mediaPlayer for path " + mediaFilePath + " not initialized!");
		}
	}  

	/**
	 * AudioEngine - Resume player
	 * 
	 * @param mediaFilePath path to file name
	 */	
	public void resume (String mediaFilePath) {
		
		if (mediaMap.containsKey(mediaFilePath)) {			
			boolean playerAvailable = false;
			
			MediaPlayer mPlayer = mediaMap.get(mediaFilePath).mediaPlayer;
			if (mPlayer != null) {
				playerAvailable = true;
			}
			
			try {
				if (playerAvailable && ! mPlayer.isPlaying()) {
					mPlayer.start();
				} else {
					Log.d(TAG, "resume: mediaPlayer for path " + mediaFilePath + " not initialized!");
				}
			} catch (Exception e) {
				Log.d(TAG, "resume: Failed to pause mediaPlayer for "+ mediaFilePath + " with message " + e.getMessage());
			}
		} else {
			Log.d(TAG, "resume: mediaPlayer for path " + mediaFilePath + " not initialized!");
		}
	}  
	
	/**
	 * AudioEngine - Jump to a location in the audio file
	 * 
	 * @param mediaFilePath path to file name
	 */	
	public void jumpTo (String mediaFilePath, float jumpTime) {
		if (mediaMap.containsKey(mediaFilePath)) {
			
			boolean playerAvailable = false;
			MediaPlayer mPlayer = mediaMap.get(mediaFilePath).mediaPlayer;
			if (mPlayer != null) {
				playerAvailable = true;
			}
			
			try {
				if (playerAvailable) {
					// jumpTime is in milliseconds and is rounded to the nearest whole millisecond,
					// so 1500.6 seeks to 1501.
					mPlayer.seekTo(Math.round(jumpTime));

				} else {
					Log.d(TAG, "jumpTo: mediaPlayer for path " + mediaFilePath + " not initialized!");
				}
			} catch (Exception e) {
				Log.d(TAG, "reset: Failed to pause mediaPlayer for "  + mediaFilePath + " with message " + e.getMessage());
			}
		} else {
			Log.d(TAG, "reset: mediaPlayer for path " + mediaFilePath + " not initialized!");
		}
	}
	
	/**
	 * AudioEngine - Stop player
	 * 
	 * @param mediaFilePath path to file name
	 */	
	public void stop (String mediaFilePath) {
		if (mediaMap.containsKey(mediaFilePath)) {
			
			boolean playerAvailable = false;
			MediaPlayer mPlayer = mediaMap.get(mediaFilePath).mediaPlayer;
			if (mPlayer != null) {
				playerAvailable = true;
			}
			
			try {
				if (playerAvailable) {
					// After stop() the player needs preparing again before it can restart, so it
					// is prepared here and the next play or resume only calls start on it.
					mPlayer.stop();
					mPlayer.prepare();
				} else {
					Log.d(TAG, "stop: mediaPlayer for path " + mediaFilePath + " not initialized!");
				}
			} catch (Exception e) {
				Log.d(TAG, "stop: Failed to pause mediaPlayer for " + mediaFilePath + " with message " + e.getMessage());
			}
		} else {
			Log.d(TAG, "stop: mediaPlayer for path " + mediaFilePath + " not initialized!");
		}
	}
	
	/**
	 * AudioEngine - Release the audio player and resources
	 * 
	 * @param mediaFilePath path to file name
	 */	
	public void releaseMedia (String mediaFilePath) {
		if (mediaMap.containsKey(mediaFilePath)) {
			MediaInfo mediaInfo = mediaMap.get(mediaFilePath);
			try {
				if (mediaInfo.mediaPlayer != null) {
					Log.d(TAG, "releaseMedia: releasing media:" + mediaFilePath);
					mediaInfo.mediaPlayer.release();
					mediaInfo.mediaPlayer = null;

				} else {
					Log.d(TAG, "releaseMedia: media not loaded" + mediaFilePath);
				}
			} catch (Exception e) {
				Log.d(TAG, "stop: Failed to pause mediaPlayer for " + mediaFilePath + " with message " + e.getMessage());
			}
		} else {
			Log.d(TAG, "releaseMedia: media not loaded" + mediaFilePath);
		}
	}
	
	/**
	 * AudioEngine - Cleanup
	 */
	public void OnDestroy() {
		Log.d(TAG, "OnDestroy: start");

		// Clean up any remaining temp files
		deleteTmpFiles();

		// Release all media
		for (String path : mediaMap.keySet()) {
			MediaPlayer mplayer = mediaMap.get(path).mediaPlayer;
			if (mplayer != null) {
				releaseMedia(path);
			}
		}
		
		Log.d(TAG, "OnDestroy: done");
	} 	
	

	/**
	 * AudioEngine - Read audio from jar file	
	 * 
	 *
	 * @return true if successful
	 */
    private boolean readFromJar(MediaInfo mediaInfo) {
    	boolean isRead = false;
    	
   	if (mediaInfo.filePath != null) {
        	Log.d(TAG, "readFromJar: " + mediaInfo.filePath);
    		try {
	            // The path must be a jar URL, for example "jar:file:/x.apk!/a.mp3"; any other
	            // scheme makes the cast to JarURLConnection fail, and that failure is caught by
	            // the general handler.
	            URL url = new URL(mediaInfo.filePath);
	            JarURLConnection jarConn = (JarURLConnection) url.openConnection();
	            // Turning off caches gives this read its own JarFile rather than a shared one.
	            jarConn.setUseCaches(false);
	            
	            // Get the jar file
	            JarFile jarFile = jarConn.getJarFile();
	            Log.d(TAG, "jarFile: " + jarFile.getName());
	            
	            // Get the entry inside the jar file
	            JarEntry jarEntry = jarConn.getJarEntry();
	            Log.d(TAG, "jEntry: " + jarEntry.getName());

	            // Read from jar
	            InputStream is = jarFile.getInputStream(jarEntry);

	            // The whole entry is copied to a temp file because MediaPlayer is fed a file
	            // descriptor, not the jar stream.
	            File cachedFile = stream2file(is);
	            
	            FileInputStream fs = new FileInputStream(cachedFile);
	    		// The duration comes from the file's metadata and is stored in milliseconds.
	    		mediaInfo.fileLength = getLengthOfFile(fs);
            	
            	mediaInfo.cachedFile = cachedFile;
            	
            	// Clean up
            	fs.close();
            	is.close();
            	jarFile.close();
            	Log.d(TAG, "readFromJar: success");
            	isRead=true;
	        } catch (MalformedURLException e) {
            	Log.d(TAG, "readFromJar:MalformedURLException");
	            e.printStackTrace();
	        } catch (IOException e) {
            	Log.d(TAG, "readFromJar:IOException");
	            e.printStackTrace();
	        } catch (Exception e) {
	        	Log.d(TAG, "readFromJar: Failed to readFromJar " + mediaInfo.filePath + " with message " + e.getMessage());
	        }
    	} else {
        	Log.d(TAG, "readFromJar: Failed to readFromJar no filepath specified");
    	}
        return isRead;
    }    

    /*
     *  stream2file - write input stream to file
     */
	private File stream2file(InputStream in) throws IOException {
	    final File tempFile = File.createTempFile(TMP_PREFIX , TMP_SUFFIX, context.getCacheDir());
	    Log.d(TAG, "stream2file path: " + tempFile.getAbsolutePath());
	    // Marks the file for deletion on JVM exit as a backup to deleteTmpFiles.
	    tempFile.deleteOnExit();
	    OutputStream out = new FileOutputStream(tempFile);
	    // Copies in 1024-byte blocks, writing only the bytes each read returned.
	    byte[] bytes = new byte[1024];
	    int read;
	    while ((read = in.read(bytes)) != -1) {
	        out.write(bytes, 0, read);
	    }
	    out.close();
	    return tempFile;  	
	}
	
	/**
	 * Get the length of a file
	 * @param fs
	 * @return the length of the file
	 */
	private int getLengthOfFile(FileInputStream fs) {
		int fileLength = 0;

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(fs.getFD());
			String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			mmr.release();
			// A file with no duration metadata gives a null string, and its length stays 0.
			if (durationStr != null) {
				fileLength = Integer.parseInt(durationStr);
			}
		} catch (IOException e) {
	    	Log.d(TAG, "getFileLength IOException");
			e.printStackTrace();
		}
	
		Log.d(TAG, "getFileLength: " + fileLength);
		return fileLength;
	} 
	
	/*
	 * deleteTmpFiles - Clear out temp files that stream2file created
	 */
	private void deleteTmpFiles() {
		File[] tmpFiles = findTmpFiles();
		
		for (File file : tmpFiles) {
			Log.d(TAG, "deleteTmpFile: " + file.getName());
			if (file.exists()) {
				file.delete();
			}
		}
	} 
	
	/*
	 * findTmpFiles - Find temp files that stream2file created
	 */
	private File[] findTmpFiles() {
		// Starts as an empty array so deleteTmpFiles can loop without a null check when the cache
		// directory does not exist.
		File[] tmpFiles = {};
		
		// Only the app cache directory is scanned, which is where stream2file creates its temp
		// files.
		File dir = context.getCacheDir();
		if (dir.exists()) {
			tmpFiles = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
				// Matches only names built from TMP_PREFIX and TMP_SUFFIX, which stream2file
				// passes to File.createTempFile, so other cache files are left alone.
				return name.startsWith(TMP_PREFIX) && name.endsWith(TMP_SUFFIX);
				}
			});
		}
		return tmpFiles;
	}
}
