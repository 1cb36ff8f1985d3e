package com.ixtafen.service.core;

public interface OnProgressListener {
    /**
     * @param progress share of the file received so far, 0 to 1
     * @param finish   true once, when the whole file is stored
     */
    void onProgress(float progress, boolean finish);
}
