/*
 * Stand-in for the Unity engine's UnityPlayer (Unity is the host program and is not to be had here).
 * UnitySendMessage prints each message as one line and keeps it in `messages` for the example and the tests.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, in order: {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
