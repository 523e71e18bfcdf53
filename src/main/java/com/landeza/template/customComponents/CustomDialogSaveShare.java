/*
 * A Yes/No dialog that reports its answer through the static SaveShareActivity.DIALOG_LISTENER
 * rather than through a callback. onStart sets the flag to 0 each time the dialog shows. Yes sets
 * it to 1 and then dismisses. No only dismisses. Because the flag is reset on every show, a 1 left
 * from an earlier answer can never be read as this dialog's answer.
 */
package com.landeza.template.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.landeza.template.R;
import com.landeza.template.SaveShareActivity;

public class CustomDialogSaveShare extends Dialog implements View.OnClickListener {
    int type;

    // type 0 asks before going back, type 1 before going home.
    public CustomDialogSaveShare(Activity activity, int type) {
        super(activity);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_save_share);
        ((TextView) findViewById(R.id.dialog_text)).setText(type == 0 ? R.string.deleteGif : R.string.deleteGifHome);
        findViewById(R.id.dialog_yes).setOnClickListener(this);
        findViewById(R.id.dialog_no).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SaveShareActivity.DIALOG_LISTENER = 0;
    }

    // The caller's OnDismissListener reads DIALOG_LISTENER: 1 means Yes.
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_yes) {
            SaveShareActivity.DIALOG_LISTENER = 1;
        }
        dismiss();
    }
}
