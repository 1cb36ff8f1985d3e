/*
 * Keeps the registered factories. For each sent message it posts a task to the main thread that
 * hands the message to every factory whose namespace equals the message's.
 */
package com.ixtafen.lib.message;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers messages, on the main thread, to the registered factories of their namespace.
 */
public class IxtafenMessage {
    private static final List<MessageFactory> factories = new CopyOnWriteArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void registerMessage(MessageFactory factory) {
        factories.add(factory);
    }

    public static void unregisterMessage(MessageFactory factory) {
        factories.remove(factory);
    }

    public static void sendMessage(Message message) {
        // Delivery always happens later on the main looper, even when sent from the main thread.
        // The copy-on-write list lets factories register or unregister meanwhile.
        handler.post(() -> {
            for (MessageFactory factory : factories) {
                if (message.getNameSpace().equals(factory.onGetNameSpace())) {
                    factory.onReceive(message);
                }
            }
        });
    }
}
