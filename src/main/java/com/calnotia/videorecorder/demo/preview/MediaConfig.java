/*
 * Two immutable flags for whether the Finish and Next menus are offered, read directly by
 * MediaParams and serialised inside it.
 */
package com.calnotia.videorecorder.demo.preview;

import java.io.Serializable;

/**
 * The preview's options: which menu the toolbar offers.
 */
public class MediaConfig implements Serializable {
    final boolean finishEnabled;
    final boolean nextEnabled;

    MediaConfig(boolean finishEnabled, boolean nextEnabled) {
        this.finishEnabled = finishEnabled;
        this.nextEnabled = nextEnabled;
    }
}
