/*
 * Keeps one shared holder for two ad objects from the Google Mobile Ads packages, one for each
 * flag given when it is first created. loadAds builds each object its flag allows and hands it a
 * request built with the e_2.a builder. loadRewardedAd and reloadInterstitial rebuild or
 * re-request these objects later, and the getters hand the current objects to callers. The ad
 * objects sit in static fields, so they outlive any one caller, and a later load replaces the
 * earlier object.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.l_2;
import com.google.android.gms.ads.m;

public class AdManager {
    private static com.google.android.gms.ads.d0.b_2 rewardedAd;
    private static l_2 interstitialAd;
    private boolean interstitialEnabled;
    private boolean rewardedEnabled;
    private static AdManager instance;

    private AdManager(final boolean interstitialEnabled, final boolean rewardedEnabled) {
        this.interstitialEnabled = interstitialEnabled;
        this.rewardedEnabled = rewardedEnabled;
    }

    /**
     * Only the first call's flags count, because later calls return the same instance and ignore
     * their arguments. For example, getInstance(true, false) followed by getInstance(false, true)
     * still gives interstitial on and rewarded off.
     */
    public static AdManager getInstance(final boolean interstitialEnabled, final boolean rewardedEnabled) {
        if(instance == null)
            instance = new AdManager(interstitialEnabled, rewardedEnabled);
        return instance;
    }

    com.google.android.gms.ads.d0.b_2 getRewardedAd() {
        return rewardedAd;
    }

    boolean isRewardedEnabled() {
        return rewardedEnabled;
    }

    /**
     * Needs loadAds to have run with interstitial enabled first, because otherwise interstitialAd
     * is null here.
     */
    void reloadInterstitial() {
        final e_2 adRequest = new e_2.a().a();
        Log.d("ad_debug", "Retry to load ad...");
        interstitialAd.a(adRequest);
    }

    /**
     * Replaces any rewarded object created by loadAds. Unlike the listener in loadAds, its
     * callback that takes an m shows the user a toast with p.c() appended.
     */
    void loadRewardedAd(final Context context) {
        rewardedAd = new com.google.android.gms.ads.d0.b_2(context, "REWARDED_AD_UNIT_ID");
        com.google.android.gms.ads.d0.d_2 adListener = new com.google.android.gms.ads.d0.d_2() {
            public void a(m p) {
                Toast.makeText(context, "Rewarded Ad could not get loaded. Please try again. Error Code: " + p.c(), Toast.LENGTH_SHORT).show();
            }

            public void a() {
            }
        };
        rewardedAd.a(new e_2.a().a(), adListener);
    }

    void loadAds(final Context context) {
        if(interstitialEnabled) {
            interstitialAd = new l_2(context);
            interstitialAd.a("INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.a(new e_2.a().a());
            interstitialAd.a(new c_2() {
                public void a(m error) {
                    Log.d("ad_debug", String.format("domain: %s, code: %d, message: %s", error.b(), Integer.valueOf(error.a()), error.c()));
                }

                // Whenever the library calls m(), a new request is built and sent on the same
                // interstitial object.
                public void m() {
                    final e_2 adRequest = new e_2.a().a();
                    interstitialAd.a(adRequest);
                }

                public void t() {
                }
            });
        }
        if(rewardedEnabled) {
            rewardedAd = new com.google.android.gms.ads.d0.b_2(context, "REWARDED_AD_UNIT_ID");
            com.google.android.gms.ads.d0.d_2 adListener = new com.google.android.gms.ads.d0.d_2() {
                public void a() {
                }

                public void a(m p) {
                }
            };
            rewardedAd.a(new e_2.a().a(), adListener);
        }
    }

    l_2 getInterstitialAd() {
        return interstitialAd;
    }
}
