// Stand-in for the Google Mobile Ads SDK interface of the same name: no ad network here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
