// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: a reward item.
package com.google.android.gms.ads.d0;

public class a {
}
