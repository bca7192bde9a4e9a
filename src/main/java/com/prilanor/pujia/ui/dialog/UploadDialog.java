/*
 * Shows a bitmap inside a square progress bar that fills as an upload advances, with a centred
 * percentage in the same colour as the bar. The bar is only built in onCreate, so the dialog must
 * have been created, for example by show(), before setPro reports progress. The dialog cannot be
 * cancelled by the user, so its owner has to dismiss it.
 */
package com.prilanor.pujia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.ui.prograss.SquareProgressBar;
import com.prilanor.pujia.ui.utils.PercentStyle;
import com.prilanor.pujia.util.ViewUtils;

public class UploadDialog extends Dialog {
    Bitmap bitmap;
    public UploadDialog(Context context, int theme,Bitmap bitmap) {
        super(context, theme);
        this.bitmap = bitmap;
        if(bitmap==null)
        {
            this.dismiss();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.upload_dialog);
        squareProgressBar = (SquareProgressBar)findViewById(R.id.upload_sprogressbar);
        squareProgressBar.setImage(bitmap);
        squareProgressBar.setProgress(0.0);
        squareProgressBar.setColorRGB(ViewUtils.m500);
        squareProgressBar.setOpacity(true,false);
        // Back presses and taps outside no longer close the dialog, so it stays up until code
        // dismisses it.
        this.setCancelable(false);
        squareProgressBar.showProgress(true);
        PercentStyle percentStyle = new PercentStyle(Paint.Align.CENTER,40,true);
        percentStyle.setTextColor(ViewUtils.m500);
        squareProgressBar.setImageScaleType(ImageView.ScaleType.CENTER);
        squareProgressBar.setPercentStyle(percentStyle);
    }
    /**
     * Stays null until onCreate assigns it.
     */
    SquareProgressBar squareProgressBar;
    /**
     * Truncates the long to int before passing it on; calling this before onCreate throws a
     * NullPointerException because the bar is not yet assigned.
     */
    public void setPro(long cur)
    {
        squareProgressBar.setProgress((int)cur);
    }
}
