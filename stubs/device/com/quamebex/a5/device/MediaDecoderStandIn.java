// Stand-in for the device's media decoder, which Robolectric lacks: it measures each file that is
// handed to MediaMetadataRetriever or MediaPlayer by descriptor with the JDK's javax.sound.sampled
// (WAV and the other formats it reads; players can't take any other file), and makes players fail
// on calls made in a wrong state, as on a device.
package com.quamebex.a5.device;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaDecoderStandIn {

	/** The players made since install, in the order they were made. */
	public static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	private static int sources = 0;

	/** Installs the hooks; Robolectric clears them before each test, so each test installs them. */
	public static void install() {
		players.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = "device-fd-" + (++sources);
			try {
				// Not closed: that would close the descriptor that the engine still uses.
				AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(new FileInputStream(fd)));
				int ms = Math.round(format.getFrameLength() * 1000f / format.getFormat().getFrameRate());
				// A stream whose header gives no length has no duration entry.
				if (format.getFrameLength() != AudioSystem.NOT_SPECIFIED) {
					ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(ms));
				}
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(ms, 0));
			} catch (Exception e) {
				// No duration, and the player can't take the file, as on a device.
				ShadowMediaPlayer.addException(DataSource.toDataSource(key), new IOException("can't decode " + key));
			}
			return key;
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
	}
}
