package com.weather.live.today.channel.video;

import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays the live background: a raw video resource of the app, looped and muted, in the home
 * screen's VideoView.
 */
public class VideoBackgroundPlayer {

    private final VideoView videoView;
    private final String packageName;
    /** The raw resource being shown, 0 while none is set. */
    private int videoRes = 0;
    /** Where pause() stopped, so resume() continues from there. */
    private int pausedPosition = 0;

    public VideoBackgroundPlayer(VideoView videoView, String packageName) {
        this.videoView = videoView;
        this.packageName = packageName;
    }

    /** Every video loops without sound. */
    public void init() {
        // Must run before the first playVideo. The listener fires on every prepare, so each new
        // URI is looped and muted again.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
        });
    }

    /** Starts the given video from its beginning, even when it is the one already shown. */
    public void playVideo(int rawRes) {
        // 0 means no video, so the call is ignored and the current video keeps playing.
        if (rawRes == 0) return;
        videoRes = rawRes;
        pausedPosition = 0;
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + rawRes));
        videoView.start();
    }

    /** Switches to the given video; the video already playing is left running. */
    public void setVideo(int rawRes) {
        // A paused or stopped copy of the same video is restarted from the beginning, not resumed.
        if (rawRes == videoRes && videoView.isPlaying()) return;
        playVideo(rawRes);
    }

    public void pause() {
        pausedPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    public void resume() {
        // Seek before start. After playVideo the position is 0, so this starts from the top.
        videoView.seekTo(pausedPosition);
        videoView.start();
    }
}
