/*
 * Reads ad limits, video-length limits and feature switches from one JSON object in its
 * constructor and exposes them through package-private getters. The constructor is the only writer
 * and there are no setters, so the values never change after creation.
 */
package com.calnotia.videorecorder.demo;

import com.google.gson.JsonObject;

class AdConfig {
    private int maxAds;
    private int resetAds;
    private int maxVideoDurationFree;
    private int maxVideoDurationPremium;
    private int maxVideoDurationUpload;
    private boolean adsActive;
    private int numServerSplit;
    private boolean newCommunityActive;
    private boolean interAds;
    private boolean rewardsAds;
    private int rewardsAdsNum;
    private boolean replaceAds;
    private boolean skipButton;

  /**
   * Every key read here must be present: JsonObject.get returns null for a missing key, so the
   * chained getAs call throws a NullPointerException and construction fails. A value of the wrong
   * JSON type also throws from its getAs call.
   */
  AdConfig(JsonObject config) {
    // Keys are read in a fixed order, so the first missing or mistyped key in this sequence is the
    // one that fails.
    this.maxAds = config.get("max_ads").getAsInt();
    this.resetAds = config.get("reset_ads").getAsInt();
    this.maxVideoDurationFree = config.get("max_video_duration_free").getAsInt();
    this.maxVideoDurationPremium = config.get("max_video_duration_premium").getAsInt();
    this.maxVideoDurationUpload = config.get("max_video_duration_upload").getAsInt();
    this.adsActive = config.get("ads_active").getAsBoolean();
    this.numServerSplit = config.get("num_server_split").getAsInt();
    config.get("current_version").getAsString();
    this.newCommunityActive = config.get("new_community_active").getAsBoolean();
    this.interAds = config.get("inter_ads").getAsBoolean();
    this.rewardsAds = config.get("rewards_ads").getAsBoolean();
    this.rewardsAdsNum = config.get("rewards_ads_num").getAsInt();
    this.replaceAds = config.get("replace_ads").getAsBoolean();
    this.skipButton = config.get("skip_button").getAsBoolean();
  }

  int getMaxAds() {
    return maxAds;
  }

  int getMaxVideoDurationFree() {
    return maxVideoDurationFree;
  }

  int getMaxVideoDurationPremium() {
    return maxVideoDurationPremium;
  }

  int getMaxVideoDurationUpload() {
    return maxVideoDurationUpload;
  }

  int getNumServerSplit() {
    return numServerSplit;
  }

  int getResetAds() {
    return resetAds;
  }

  int getRewardsAdsNum() {
    return rewardsAdsNum;
  }

  boolean isAdsActive() {
    return adsActive;
  }

  boolean isNewCommunityActive() {
    return newCommunityActive;
  }

  boolean isInterAds() {
    return interAds;
  }

  boolean isReplaceAds() {
    return replaceAds;
  }

  boolean isRewardsAds() {
    return rewardsAds;
  }

  boolean isSkipButton() {
    return skipButton;
  }
}
