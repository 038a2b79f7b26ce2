package com.calnotia.videorecorder.demo;

import java.io.File;
import java.io.Serializable;

public abstract class VideoFile implements Comparable<VideoFile>, Serializable {
    public abstract File getVideoFile();
    public abstract File getThumbnailFile();

    /**
     * Newer files sort first. A missing file reports lastModified 0 and sorts last.
     */
    @Override
    public int compareTo(VideoFile other) {
        // Compare based on lastModified timestamp, so it will be in descending order
        // by most recently modified.
        return Long.compare(other.getVideoFile().lastModified(), getVideoFile().lastModified());
    }

    /**
     * Both deletions are attempted, and neither boolean result is checked.
     */
    public void deleteFiles() {
        getVideoFile().delete();
        getThumbnailFile().delete();
    }

    public static VideoFile create(File videoFile, File thumbnailFile) {
        return new VideoFileImpl(videoFile, thumbnailFile);
    }
}
