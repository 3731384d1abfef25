package com.quamebex.a5.a5androidlib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import com.quamebex.a5.device.MediaDecoderStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private File jar;
	private String dialogue;
	private String bgm;

	@Before
	public void setUp() throws Exception {
		MediaDecoderStandIn.install();
		UnityPlayer.sentMessages.clear();
		context = RuntimeEnvironment.getApplication();
		jar = folder.newFile("audio.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			writeWav(out, "assets/Audio/Dialogue/q1.wav", 400);
			writeWav(out, "assets/Audio/BGM/theme.wav", 300);
		}
		dialogue = "jar:file:" + jar.getAbsolutePath() + "!/assets/Audio/Dialogue/q1.wav";
		bgm = "jar:file:" + jar.getAbsolutePath() + "!/assets/Audio/BGM/theme.wav";
	}

	/** Writes ms of 8 kHz 16-bit mono silence as a WAV entry. */
	private static void writeWav(JarOutputStream out, String name, int ms) throws Exception {
		int frames = 8 * ms;
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		out.putNextEntry(new ZipEntry(name));
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
				AudioFileFormat.Type.WAVE, out);
		out.closeEntry();
	}

	private static void runClock(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static ShadowMediaPlayer lastPlayer() {
		MediaPlayer player = MediaDecoderStandIn.players.get(MediaDecoderStandIn.players.size() - 1);
		return Shadow.extract(player);
	}

	private String[] tmpFilesInCache() {
		return context.getCacheDir().list((dir, name) -> name.startsWith("stream2file") && name.endsWith(".tmp"));
	}

	@Test
	public void stopThenPlayPlaysAgain() {
		AudioEngine engine = new AudioEngine(context);
		engine.play(bgm);
		engine.stop(bgm);
		engine.play(bgm);
		ShadowLooper.idleMainLooper();
		ShadowMediaPlayer player = lastPlayer();
		assertEquals(State.STARTED, player.getState());
		assertTrue(player.isReallyPlaying());
	}

	@Test
	public void onDestroyLeavesNoTempFilesInTheCacheDir() {
		AudioEngine engine = new AudioEngine(context);
		engine.preload(dialogue);
		engine.play(bgm);
		assertEquals(2, tmpFilesInCache().length);
		engine.OnDestroy();
		assertEquals(0, tmpFilesInCache().length);
	}
}
