/*
 * Immutable, serializable pair of a video URI and its MediaConfig, assembled only through Builder.
 */
package com.calnotia.videorecorder.demo.preview;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

/**
 * What MediaActivity plays and which menu it offers. Travels as the "params_1" extra.
 */
public class MediaParams implements Serializable {
    private final String videoUri;
    private final MediaConfig config;

    private MediaParams(String videoUri, MediaConfig config) {
        this.videoUri = videoUri;
        this.config = config;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public String getVideoUri() {
        return videoUri;
    }

    public MediaConfig getConfig() {
        return config;
    }

    /**
     * Both flag getters read through config; build always supplies one.
     */
    public boolean isFinishEnabled() {
        return config.finishEnabled;
    }

    public boolean isNextEnabled() {
        return config.nextEnabled;
    }

    public static class Builder {
        private String videoUri;
        private boolean autoPlay;
        private boolean premium;

        /** A URL or a file path. */
        public void setVideo(String video) {
            // Stored unchanged, so a plain path stays a path rather than becoming a file URI.
            videoUri = video;
        }

        public void setVideo(File video) {
            videoUri = Uri.fromFile(video).toString();
        }

        /** Offers the Finish menu. */
        public void setAutoPlay(boolean value) {
            autoPlay = value;
        }

        /** Offers the Next menu with its pro and high-resolution options. */
        public void setPremium(boolean value) {
            premium = value;
        }

        public MediaParams build() {
            // autoPlay becomes finishEnabled and premium becomes nextEnabled. videoUri stays null
            // if neither setVideo was called.
            return new MediaParams(videoUri, new MediaConfig(autoPlay, premium));
        }
    }
}
