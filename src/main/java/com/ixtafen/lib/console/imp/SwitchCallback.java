package com.ixtafen.lib.console.imp;

/** A debug console switch: its current value, and what a flip does. */
public interface SwitchCallback {
    boolean onGet();

    void onChange(boolean value);
}
