// Stand-in for Amazon Publisher Services (com.amazon.device.ads.MRAIDPolicy): how rich-media creatives run.
package com.amazon.device.ads;

public enum MRAIDPolicy { CUSTOM }
