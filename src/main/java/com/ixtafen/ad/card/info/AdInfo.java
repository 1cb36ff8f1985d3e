package com.ixtafen.ad.card.info;

/**
 * One ad of the card config. type 1 is an image ad (img), type 0 a video ad (video, with img as
 * its still).
 */
public class AdInfo {
    public String adId;
    public String url;
    public String ad_group_id;
    public String ad_material_id;
    public String ad_material_type;
    public String adType;
    public String caption;
    public String desc;
    public String pkg;
    public String link;
    public int weight;
    public String mime;
    public String hash;
    public String defHash;
    public boolean localFirst;
    public String img;
    public String video;
    public int type;
    public String button;
    public String title;
    public boolean isCurrentItem;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
