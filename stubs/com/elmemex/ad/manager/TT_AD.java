/*
 * Stand-in for the app's wrapper of the TouTiao (Pangle) ad network, which is not rebuilt here: a
 * native ad is a plain placeholder view, and a rewarded video ends at once with the reward verified.
 */
package com.elmemex.ad.manager;

import android.app.Activity;

import com.elmemex.ad.AdViewCall;

public class TT_AD {
    private Activity activity;
    private AdViewCall adViewCall;

    public Activity getActivity() { return activity; }

    public void setActivity(Activity activity) { this.activity = activity; }

    public AdViewCall getAdViewCall() { return adViewCall; }

    public void setAdViewCall(AdViewCall adViewCall) { this.adViewCall = adViewCall; }

    public void showNativeView() {
        if (activity != null && adViewCall != null) adViewCall.onAdView(GDT_AD.placeholder(activity, "toutiao"));
    }

    public void showRewardVideoAd(IRewardVideoCallback callback) {
        GDT_AD.rewardAtOnce(callback);
    }
}
