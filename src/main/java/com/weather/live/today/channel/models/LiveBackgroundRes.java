package com.weather.live.today.channel.models;

/**
 * The live background of one weather condition: the colour shown behind it and the raw video
 * resource that plays.
 */
public class LiveBackgroundRes {
    /**
     * A colour resource id, not a colour value.
     */
    private int colorBackgroundRes;
    /**
     * A raw resource id of the video.
     */
    private int videoBackgroundRes;

    public LiveBackgroundRes(int colorBackgroundRes, int videoBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
        this.videoBackgroundRes = videoBackgroundRes;
    }

    public int getColorBackgroundRes() {
        return colorBackgroundRes;
    }

    public int getVideoBackgroundRes() {
        return videoBackgroundRes;
    }
}
