/*
 * Wraps a Dialog with the loading layout and its title view. setTitleText and setCancelable return
 * the wrapper for chaining, and isShowing, show and dismiss pass straight to the dialog.
 */
package com.elmemex.base.widget.loaddialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.elmemex.base.R;

/**
 * A small progress dialog with a title; its setters return it, so calls chain.
 */
public class LoadingDialog {
    private final Dialog dialog;
    private final TextView titleText;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.base_dialog_loading);
        // Found once after the layout is set. A layout without loadingTitle leaves this null, and
        // setTitleText then fails.
        titleText = dialog.findViewById(R.id.loadingTitle);
    }

    public LoadingDialog setTitleText(@StringRes int resId) {
        titleText.setText(resId);
        return this;
    }

    public LoadingDialog setTitleText(String text) {
        titleText.setText(text);
        return this;
    }

    public LoadingDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
