/*
 * Stand-in for Baidu's content-union SDK (com.baidu.mobads), an ad service that no registry here
 * serves and that is not rebuilt: only the member this app calls. It hands back, on the main
 * thread, a page address of its own for the app id and channel; no Baidu server is asked.
 */
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CpuInfoManager {
    public interface UrlListener {
        void onUrl(String url);
    }

    public static void getCpuInfoUrl(Context context, String appId, int channelId, UrlListener listener) {
        String url = "https://cpu.example/" + appId + "/channel/" + channelId;
        new Handler(Looper.getMainLooper()).post(() -> listener.onUrl(url));
    }
}
