// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: the rewarded ad's show callback (reward earned, closed, failed to show, opened).
package com.google.android.gms.ads.d0;

public abstract class c_2 {
    public void a(a reward) {
    }

    public void a() {
    }

    public void a(com.google.android.gms.ads.a error) {
    }

    public void b() {
    }
}
