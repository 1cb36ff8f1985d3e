package com.ixtafen.lib.message;

/** A message to the factories of one namespace. */
public class Message {
    private final String nameSpace;
    private final String name;

    public Message(String nameSpace, String name) {
        this.nameSpace = nameSpace;
        this.name = name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getName() {
        return name;
    }
}
