/*
 * Stand-in for Alibaba's in-app feedback SDK, which no registry here serves: openFeedbackActivity
 * opens a plain feedback screen (a text field and a send button that closes it).
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elmemex.base.BaseConstant;

public class FeedbackAPI {
    public static void openFeedbackActivity() {
        BaseConstant.application.startActivity(new Intent(BaseConstant.application, FeedbackActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static class FeedbackActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            EditText text = new EditText(this);
            text.setMinLines(4);
            layout.addView(text);
            Button send = new Button(this);
            send.setText("Send");
            send.setOnClickListener(v -> finish());
            layout.addView(send);
            setContentView(layout);
        }
    }
}
