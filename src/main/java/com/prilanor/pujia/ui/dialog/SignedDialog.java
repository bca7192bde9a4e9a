/*
 * Shows a message in a themed dialog that closes as soon as its text is touched. The constructor
 * casts the context to MainActivity, so it must be created from that activity or a
 * ClassCastException is thrown. The message is only put into the text view when onCreate runs.
 */
package com.prilanor.pujia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;

public class SignedDialog extends Dialog {
    MainActivity activity;
    String msg;
    public SignedDialog(Context context, int theme,String msg) {
        super(context, theme);
        this.msg = msg;
        activity = (MainActivity)context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.signed_dialog);
        TextView textView = (TextView)findViewById(R.id.dialog_signed_text);
        textView.setText(msg);
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after dismissing leaves the touch unconsumed, so the text view's
                // own touch handling still receives the event.
                dismiss();
                return false;
            }
        });
    }
}
