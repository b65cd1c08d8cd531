/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), which no registry here serves: only the
 * members this app calls. There is no QQ app or QQ server here, so login() answers at once on the
 * main thread with an account of the stand-in's own: a fixed openid per app id and a token.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.tencent.connect.auth.QQToken;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                listener.onComplete(new JSONObject()
                        .put("openid", UUID.nameUUIDFromBytes(token.getAppId().getBytes()).toString().replace("-", "").toUpperCase())
                        .put("access_token", UUID.randomUUID().toString().replace("-", ""))
                        .put("expires_in", "7776000"));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
            }
        });
        return 0;
    }

    /** The stand-in answers login() directly, so no activity result belongs to it. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }
}
