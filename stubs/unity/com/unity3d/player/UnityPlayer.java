// Stand-in for the Unity engine's UnityPlayer, which the Unity game hands this library at run
// time. Unity is not rebuilt here: only the member that AudioEngine calls is kept.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	/** Every message sent, as "gameObject methodName message", in the order sent. */
	public static final List<String> sentMessages = new ArrayList<String>();

	/**
	 * Delivers a message to a method of a game object. With no game to receive it, it prints
	 * the message on one line and keeps it in sentMessages.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + " " + methodName + " " + message;
		System.out.println("UnitySendMessage: " + line);
		sentMessages.add(line);
	}
}
