// Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdResponse): a bid for a slot.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize size;

    DTBAdResponse(DTBAdSize size) {
        this.size = size;
    }

    public DTBAdSize getSize() {
        return size;
    }
}
