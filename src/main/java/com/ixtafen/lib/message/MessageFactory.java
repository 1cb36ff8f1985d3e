package com.ixtafen.lib.message;

/** Receives the messages sent to its namespace. */
public abstract class MessageFactory {
    public abstract String onGetNameSpace();

    public abstract void onReceive(Message message);
}
