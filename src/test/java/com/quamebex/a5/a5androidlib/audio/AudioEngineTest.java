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
		// The list is static and outlives each test, so it is cleared here to count only this
		// test's messages.
		UnityPlayer.sentMessages.clear();
		context = RuntimeEnvironment.getApplication();
		jar = folder.newFile("audio.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// q1.wav lasts 400 ms and theme.wav 300 ms. stream.au has no length in its header, and
			// notAudio.wav is a file that no player can take.
			writeAudio(out, "assets/Audio/Dialogue/q1.wav", AudioFileFormat.Type.WAVE, 400, true);
			writeAudio(out, "assets/Audio/BGM/theme.wav", AudioFileFormat.Type.WAVE, 300, true);
			writeAudio(out, "assets/Audio/Dialogue/stream.au", AudioFileFormat.Type.AU, 300, false);
			out.putNextEntry(new ZipEntry("assets/Audio/Dialogue/notAudio.wav"));
			out.write("not audio".getBytes());
			out.closeEntry();
		}
		// The URLs take the form jar:file:<jar path>!/<entry>.
		dialogue = "jar:file:" + jar.getAbsolutePath() + "!/assets/Audio/Dialogue/q1.wav";
		bgm = "jar:file:" + jar.getAbsolutePath() + "!/assets/Audio/BGM/theme.wav";
	}

	/** Writes ms of 8 kHz 16-bit mono silence as an entry, its length in the header only if known. */
	private static void writeAudio(JarOutputStream out, String name, AudioFileFormat.Type type, int ms, boolean known)
			throws Exception {
		// At 8 kHz there are 8 frames per ms, so 400 ms gives 3200 frames, or 6400 bytes at 2
		// bytes per mono 16-bit frame.
		int frames = 8 * ms;
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, true);
		out.putNextEntry(new ZipEntry(name));
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format,
				known ? frames : AudioSystem.NOT_SPECIFIED), type, out);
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
	public void preloadMeasuresTheWavLengthAndPreparesAStreamThatGivesNone() {
		AudioEngine engine = new AudioEngine(context);
		engine.preload(dialogue);
		// 3200 frames * 1000 / 8000 Hz = 400 ms, read from the header.
		assertEquals(400, engine.getFileLength(dialogue));
		String stream = dialogue.replace("q1.wav", "stream.au");
		engine.preload(stream);
		assertEquals(0, engine.getFileLength(stream));
		// There is one player per preload. The stream is prepared even though it has no duration.
		assertEquals(2, MediaDecoderStandIn.players.size());
		assertEquals(State.PREPARED, lastPlayer().getState());
	}

	@Test
	public void dialoguePlaysOnceAndTellsAudioControllerWhileBgmLoops() {
		AudioEngine engine = new AudioEngine(context);
		engine.play(dialogue);
		ShadowMediaPlayer dialoguePlayer = lastPlayer();
		assertTrue(dialoguePlayer.isReallyPlaying());
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		// 450 ms is past the 400 ms length, so playback completes. The message is sent only then.
		runClock(450);
		assertEquals(Arrays.asList("AudioController AEcallback_SentenceAudioDidFinishPlayback success"),
				UnityPlayer.sentMessages);
		assertEquals(State.END, dialoguePlayer.getState());

		engine.play(bgm);
		ShadowMediaPlayer bgmPlayer = lastPlayer();
		// 700 ms is more than twice the 300 ms theme, yet the player is still STARTED, so it
		// loops. A count of 1 shows that bgm sends no message.
		runClock(700);
		assertEquals(State.STARTED, bgmPlayer.getState());
		assertTrue(bgmPlayer.isReallyPlaying());
		assertEquals(1, UnityPlayer.sentMessages.size());
	}

	@Test
	public void pauseHoldsResumeGoesOnAndJumpToRounds() {
		AudioEngine engine = new AudioEngine(context);
		engine.preload(dialogue);
		engine.play(dialogue);
		ShadowMediaPlayer player = lastPlayer();
		runClock(100);
		engine.pause(dialogue);
		runClock(100);
		// The position stays at 100 while paused, even though the clock ran.
		assertEquals(100, player.getCurrentPositionRaw());
		engine.resume(dialogue);
		runClock(50);
		assertEquals(150, player.getCurrentPositionRaw());
		engine.pause(dialogue);
		// The jump rounds 150.6 to 151 ms.
		engine.jumpTo(dialogue, 150.6f);
		// The seek is run as a looper event, so it must run before the position is read.
		ShadowLooper.idleMainLooper();
		assertEquals(151, player.getCurrentPositionRaw());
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
	public void aFileThePlayerCantTakeIsPreparedAfreshOnEachPlayAndNoPlayerIsLeftInError() {
		AudioEngine engine = new AudioEngine(context);
		String notAudio = dialogue.replace("q1.wav", "notAudio.wav");
		engine.preload(notAudio);
		engine.play(notAudio);
		engine.play(notAudio);
		// There is one player from preload and one from each play. All three are in END, so each
		// failed player was released.
		assertEquals(3, MediaDecoderStandIn.players.size());
		for (MediaPlayer player : MediaDecoderStandIn.players) {
			assertEquals(State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
		}
	}

	@Test
	public void releaseMediaReleasesThePlayer() {
		AudioEngine engine = new AudioEngine(context);
		engine.preload(bgm);
		engine.releaseMedia(bgm);
		assertEquals(State.END, lastPlayer().getState());
	}

	@Test
	public void constructorDeletesTempFilesOfAnEarlierRunOnly() throws Exception {
		// The "stream2file" prefix matches the engine's temp files. keep.tmp lacks that prefix and
		// must survive.
		File leftOver = File.createTempFile("stream2file", ".tmp", context.getCacheDir());
		File other = new File(context.getCacheDir(), "keep.tmp");
		assertTrue(other.createNewFile());
		new AudioEngine(context);
		assertFalse(leftOver.exists());
		assertTrue(other.exists());
	}

	@Test
	public void onDestroyLeavesNoTempFilesInTheCacheDir() {
		AudioEngine engine = new AudioEngine(context);
		engine.preload(dialogue);
		engine.play(bgm);
		// There is one temp file per loaded URL: dialogue through preload, bgm through play.
		assertEquals(2, tmpFilesInCache().length);
		engine.OnDestroy();
		assertEquals(0, tmpFilesInCache().length);
	}

	@Test
	public void urlsThatCantBeReadLoadNothingAndCallsOnThemOnlyLog() throws Exception {
		AudioEngine engine = new AudioEngine(context);
		// A URL that was never preloaded or played gives length 0.
		assertEquals(0, engine.getFileLength(dialogue));
		// notJar is a plain file: URL of the jar, not a jar: URL. missing names an entry the jar
		// does not hold.
		String notJar = new File(folder.getRoot(), "audio.jar").toURI().toString();
		String missing = "jar:file:" + jar.getAbsolutePath() + "!/assets/Audio/Dialogue/none.wav";
		for (String url : new String[] {notJar, missing}) {
			engine.preload(url);
			engine.play(url);
			assertEquals(0, engine.getFileLength(url));
			engine.pause(url);
			engine.resume(url);
			engine.jumpTo(url, 10f);
			engine.stop(url);
		}
		assertTrue(MediaDecoderStandIn.players.isEmpty());
		int notInitialized = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("A5_And_AudioEngine")) {
			if (item.msg.endsWith("not initialized!")) {
				notInitialized++;
			}
		}
		// 8 counts two URLs with four logging calls each.
		assertEquals(8, notInitialized);
	}

	@Test
	public void dialoguePlaysAgainFromTheCachedFileOnceTheJarIsGone() {
		AudioEngine engine = new AudioEngine(context);
		engine.play(dialogue);
		runClock(450);
		assertEquals(State.END, lastPlayer().getState());
		// With the jar gone, the second play can only read the copy in the cache dir.
		assertTrue(jar.delete());
		engine.play(dialogue);
		// The first player ended and was released, so the second play makes a new one.
		assertEquals(2, MediaDecoderStandIn.players.size());
		assertTrue(lastPlayer().isReallyPlaying());
	}
}
