/*
 * Stand-in for the QQ Connect SDK's profile request (see com.tencent.tauth.Tencent): a signed-in
 * token gets a profile of the stand-in's own making, named after its openid.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!token.isSessionValid() || token.getOpenId() == null) {
                listener.onError(new UiError(100030, "未登录", null));
                return;
            }
            String id = token.getOpenId().substring(0, 6);
            try {
                listener.onComplete(new JSONObject().put("ret", 0)
                        .put("nickname", "QQ用户" + id)
                        .put("figureurl_qq_2", "http://qzapp.qlogo.example/" + id + "/100"));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
            }
        });
    }
}
