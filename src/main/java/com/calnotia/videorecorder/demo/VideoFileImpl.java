/*
 * Immutable value that pairs a video file with its thumbnail file and is compared and hashed by
 * those two files.
 */
package com.calnotia.videorecorder.demo;

import java.io.File;

final class VideoFileImpl extends VideoFile {

    private final File videoFile;
    private final File thumbnailFile;

    VideoFileImpl(
            File videoFile,
            File thumbnailFile) {
        // Both files are required: a null throws NullPointerException at construction, so the
        // getters never return null.
        if (videoFile == null) {
            throw new NullPointerException("Null videoFile");
        }
        this.videoFile = videoFile;
        if (thumbnailFile == null) {
            throw new NullPointerException("Null thumbnailFile");
        }
        this.thumbnailFile = thumbnailFile;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equals any VideoFile whose getters return equal files, not only instances of this class.
        if (o instanceof VideoFile) {
            VideoFile that = (VideoFile) o;
            return (this.videoFile.equals(that.getVideoFile()))
                    && (this.thumbnailFile.equals(that.getThumbnailFile()));
        }
        return false;
    }

    @Override
    public File getThumbnailFile() {
        return thumbnailFile;
    }

    @Override
    public int hashCode() {
        // Mixes the two file hashes by multiply then XOR, so pairs with equal files get equal
        // hashes.
        int h = 1;
        h *= 1000003;
        h ^= videoFile.hashCode();
        h *= 1000003;
        h ^= thumbnailFile.hashCode();
        return h;
    }

    @Override
    public File getVideoFile() {
        return videoFile;
    }

    @Override
    public String toString() {
        return "VideoFile{"
                + "videoFile=" + videoFile + ", "
                + "thumbnailFile=" + thumbnailFile
                + "}";
    }

}
