package com.ixtafen.videomodule;

public final class R {
    private R() {}
}
