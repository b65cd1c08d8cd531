/*
 * Stand-in for the app's wrapper of Tencent's GDT ad network, which is not rebuilt here: a native ad
 * is a plain placeholder view, and a rewarded video ends at once with the reward verified.
 */
package com.elmemex.ad.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elmemex.ad.AdViewCall;

public class GDT_AD {
    private Activity activity;
    private AdViewCall adViewCall;

    public Activity getActivity() { return activity; }

    public void setActivity(Activity activity) { this.activity = activity; }

    public AdViewCall getAdViewCall() { return adViewCall; }

    public void setAdViewCall(AdViewCall adViewCall) { this.adViewCall = adViewCall; }

    /** A native ad: a placeholder view tagged with the network's name. */
    public void refreshAd() {
        if (activity != null && adViewCall != null) adViewCall.onAdView(placeholder(activity, "gdt"));
    }

    public void showRewardVideoAD(IRewardVideoCallback callback) {
        rewardAtOnce(callback);
    }

    static View placeholder(Context context, String network) {
        TextView view = new TextView(context);
        view.setText("AD · " + network);
        view.setTag(network);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.GRAY);
        view.setMinHeight(120);
        return view;
    }

    static void rewardAtOnce(IRewardVideoCallback callback) {
        if (callback == null) return;
        callback.onLoadVideoCached();
        callback.onVideoComplete();
        callback.onRewardVerify(true, 1, "no_ad_time");
    }
}
