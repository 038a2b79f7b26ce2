/*
 * Holds one feed video entry parsed from a JSON object: title, ids, MP4 and GIF paths, category,
 * rank, approval and a position counter. Setters let a loader swap the stored paths for download
 * URLs and reset the category. isValid decides whether the entry may be shown.
 */
package com.calnotia.videorecorder.demo;

import com.google.gson.JsonObject;

public class VideoInfo {

    private String title;
    private String videoId;
    private String mp4Url;
    private String gifUrl;

    private String category;
    private int rank;

    private Boolean approved;

    private String queryId;
    private String userId;

    private int position;


    public boolean isApproved() {
        // Both constructors set approved, so it is not null by the time this unboxes.
        return approved;
    }

    /**
     * An entry the feed may show: approved, with both storage paths set.
     */
    boolean isValid() {
        return approved && gifUrl != null && !gifUrl.isEmpty() && mp4Url != null && !mp4Url.isEmpty();
    }

    String getCategory() {
        return category;
    }

    public void setMp4Url(String url) {
        mp4Url = url;
    }

    public VideoInfo(JsonObject result, int ctr)
    {
        // These seven keys are required: JsonObject.get returns null for a missing key, and
        // calling getAsString on that null throws NullPointerException.
        title = result.get("title").getAsString();
        videoId = result.get("video_id").getAsString();
        mp4Url = result.get("video_mp4_url").getAsString();
        gifUrl = result.get("video_gif_url").getAsString();
        category = result.get("category").getAsString();
        queryId = result.get("query_id").getAsString();
        userId = result.get("user_id").getAsString();

        position = ctr;

        // approved and rank are optional and default to false and 0 when their key is absent.
        if(result.get("approved") != null) {
            approved = result.get("approved").getAsBoolean();
        } else {
            approved = false;
        }

        if(result.get("rank") != null) {
            rank = result.get("rank").getAsInt();
        } else {
            rank = 0;
        }
    }

    String getQueryId() {
        return queryId;
    }

    int getRank() {
        return rank;
    }

    String getTitle() {
        return title;
    }

    String getUserId() {
        return userId;
    }

    String getVideoId() {
        return videoId;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getMp4Url() {
        return this.mp4Url;
    }

    void setRank(int newRank) {
        rank = newRank;
    }

    public void setGifUrl(String url) {
        gifUrl = url;
    }


    /**
     * This is a placeholder entry with every string empty and approved true. isValid still returns
     * false because both URLs are empty, and queryId and userId stay null.
     */
    VideoInfo() {
        title = "";
        videoId = "";
        mp4Url = "";
        gifUrl = "";
        category = "";
        rank = 0;
        approved = true;
    }

    int getPosition() {
        return position;
    }

    public void setCategory(String newCategory) {
        category = newCategory;
    }
}
