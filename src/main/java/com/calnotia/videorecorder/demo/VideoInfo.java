package com.calnotia.videorecorder.demo;

import e.e.h.m;

/**
 * Holds one video entry, built either from a query result or as an empty placeholder through the
 * no-arg constructor.
 */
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
        return approved;
    }

    String getCategory() {
        return category;
    }

    public void setMp4Url(String url) {
        mp4Url = url;
    }

    /**
     * ctr is stored as the position unchanged; the query task passes -1. Only approved and rank
     * fall back to defaults (false and 0) when their keys are absent.
     */
    public VideoInfo(m result, int ctr)
    {
        title = result.a("title").k();
        videoId = result.a("video_id").k();
        mp4Url = result.a("video_mp4_url").k();
        gifUrl = result.a("video_gif_url").k();
        category = result.a("category").k();
        queryId = result.a("query_id").k();
        userId = result.a("user_id").k();

        position = ctr;

        if(result.a("approved") != null) {
            approved = result.a("approved").c();
        } else {
            approved = false;
        }

        if(result.a("rank") != null) {
            rank = result.a("rank").f();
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
     * Placeholder entry with empty strings. approved defaults to true here, unlike the false
     * default of the parsing constructor. position stays 0, and queryId and userId stay null.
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
