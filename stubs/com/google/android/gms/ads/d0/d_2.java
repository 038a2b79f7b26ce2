// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: the rewarded ad's load callback (loaded, failed).
package com.google.android.gms.ads.d0;

import com.google.android.gms.ads.m;

public abstract class d_2 {
    public void a() {
    }

    public void a(m error) {
    }
}
