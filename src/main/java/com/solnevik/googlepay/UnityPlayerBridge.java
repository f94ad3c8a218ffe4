package com.solnevik.googlepay;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerBridge {
    /**
     * 发送消息给Unity
     * @param gameObject Unity中的对象名
     * @param method 对象上的方法名
     * @param message 参数
     */
    public static void sendMsg(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
