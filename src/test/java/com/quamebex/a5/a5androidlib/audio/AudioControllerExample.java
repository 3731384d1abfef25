package com.quamebex.a5.a5androidlib.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.quamebex.a5.device.MediaDecoderStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Unity game's part: runs each jar URL of -Daudio=URL1,URL2 through AudioEngine as the
 * game's AudioController does, and prints what each call leaves the URL's player showing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerExample {

	/**
	 * Index in MediaDecoderStandIn.players where the current URL's players begin, so that show
	 * never reports a player left by an earlier URL.
	 */
	private int firstPlayer;

	@Test
	public void run() {
		// Log output goes to stdout, so the engine's messages appear among the printed lines.
		ShadowLog.stream = System.out;
		MediaDecoderStandIn.install();
		Context context = RuntimeEnvironment.getApplication();
		AudioEngine engine = new AudioEngine(context);

		// With no -Daudio property, splitting "" gives one empty string, which the check below
		// skips, so nothing runs.
		for (String url : System.getProperty("audio", "").split(",")) {
			if (url.isEmpty()) {
				continue;
			}
			firstPlayer = MediaDecoderStandIn.players.size();
			engine.preload(url);
			int length = engine.getFileLength(url);
			System.out.println("length " + url + " " + length);
			show("preload", url);
			engine.play(url);
			// A stream whose header gives no length has length 0, so the clock does not advance
			// for it.
			runClock(length / 2);
			show("play", url);
			engine.pause(url);
			runClock(length / 2);
			show("pause", url);
			engine.resume(url);
			show("resume", url);
			engine.jumpTo(url, length / 4f);
			show("jumpTo", url);
			engine.stop(url);
			show("stop", url);
			engine.play(url);
			runClock(length);
			show("play", url);
			engine.releaseMedia(url);
			show("releaseMedia", url);
		}

		engine.OnDestroy();
		System.out.print("cache dir after OnDestroy:");
		for (String name : context.getCacheDir().list()) {
			if (name.startsWith("stream2file") && name.endsWith(".tmp")) {
				System.out.print(" " + name);
			}
		}
		System.out.println();
	}

	/** Lets the device clock run for ms. */
	private static void runClock(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Prints the call, the URL and its newest player's state, through the player's shadow, once the
	 * events that are due now (a seek, say) have run.
	 */
	private void show(String call, String url) {
		ShadowLooper.idleMainLooper();
		int count = MediaDecoderStandIn.players.size();
		// The newest player is shown because a later call can make another player for the same
		// URL.
		MediaPlayer player = count > firstPlayer ? MediaDecoderStandIn.players.get(count - 1) : null;
		ShadowMediaPlayer shadow = player == null ? null : Shadow.extract(player);
		// A player in END has been released, so it is reported as no player.
		if (shadow == null || shadow.getState() == ShadowMediaPlayer.State.END) {
			System.out.println(call + " " + url + " no player");
		} else {
			System.out.println(call + " " + url + " playing " + (shadow.isReallyPlaying() ? "yes" : "no")
					+ " position " + shadow.getCurrentPositionRaw() + " looping " + (player.isLooping() ? "yes" : "no"));
		}
	}
}
