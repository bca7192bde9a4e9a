/*
 * Shows a message in a themed dialog built from the subject_dialog layout, and touching the text
 * closes it. The context must be a MainActivity because the constructor casts it. The message is
 * bound to the text view in onCreate.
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

public class SubjectDialog extends Dialog {
    MainActivity activity;
    String msg;
    public SubjectDialog(Context context, int theme,String msg) {
        super(context, theme);
        this.msg = msg;
        activity = (MainActivity)context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.subject_dialog);
        // Uses the same view id as the signed dialog, so subject_dialog must declare
        // dialog_signed_text or the setText call fails with a null view.
        TextView textView = (TextView)findViewById(R.id.dialog_signed_text);
        textView.setText(msg);
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });
    }
}
