/*
 * Stacks two full-size children in a RelativeLayout: an ImageView inset by the stroke width, and a
 * SquareProgressView added after it so it draws on top. The public setters store or clamp their
 * values, push them into the inner view and invalidate it, while progress also drives the image's
 * alpha through applyOpacity. The inner view rebuilds its square outline path and measures it on
 * each size change, then on every draw cuts out the leading fraction of that length with
 * PathMeasure.
 */
package com.prilanor.pujia.ui.prograss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilanor.pujia.ui.utils.CalculationUtil;
import com.prilanor.pujia.ui.utils.PercentStyle;

/**
 * An image framed by a square outline that is drawn clockwise from the top centre as progress goes 0..100.
 */
public class SquareProgressBar extends RelativeLayout {

    private final ImageView mImageView;

    private final SquareProgressView mBar;

    private double mProgress;

    private boolean mOpacity;

    private boolean mFadingOnProgress;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in px serves both as the image padding and as the outline width, so the line fills
        // exactly the margin left around the image.
        int stroke = CalculationUtil.convertDpToPx(8, context);
        mImageView = new ImageView(context);
        mImageView.setPadding(stroke, stroke, stroke, stroke);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBar = new SquareProgressView(context, stroke);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }

    /** progress runs from 0 to 100; values outside are clamped. */
    public void setProgress(double progress) {
        // Example: 120 becomes 100 and -5 becomes 0; the clamped value is kept because
        // applyOpacity reads it too.
        mProgress = Math.max(0, Math.min(100, progress));
        mBar.setProgress(mProgress);
        applyOpacity();
    }

    /** The outline and track colour, a packed ARGB int. */
    public void setColorRGB(int color) {
        // The paint is changed in place, so invalidate is needed for the new colour to appear.
        mBar.mBarPaint.setColor(color);
        mBar.invalidate();
    }

    /**
     * With opacity the image's alpha follows the progress: it appears as the progress grows, or
     * with fadingOnProgress it fades out instead. Without it the image is opaque.
     */
    public void setOpacity(boolean opacity, boolean fadingOnProgress) {
        mOpacity = opacity;
        mFadingOnProgress = fadingOnProgress;
        applyOpacity();
    }

    /** Shows or hides the percent text. */
    public void showProgress(boolean show) {
        mBar.mShowProgress = show;
        mBar.invalidate();
    }

    public void setPercentStyle(PercentStyle percentStyle) {
        mBar.mPercentStyle = percentStyle;
        mBar.invalidate();
    }

    private void applyOpacity() {
        float alpha = 1f;
        if (mOpacity) {
            // Example: progress 30 gives alpha 0.3, or 0.7 when fading on progress.
            alpha = (float) (mFadingOnProgress ? 100 - mProgress : mProgress) / 100f;
        }
        mImageView.setAlpha(alpha);
    }

    /** Draws the outline for the progress, and the percent text over the image. */
    private static class SquareProgressView extends View {

        final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path mOutline = new Path();

        private final Path mSegment = new Path();

        private final PathMeasure mMeasure = new PathMeasure();

        private final int mStroke;

        private double mProgress;

        boolean mShowProgress;

        /**
         * Default style: centred, size 0 so the height decides it, with a percent sign.
         */
        PercentStyle mPercentStyle = new PercentStyle(Paint.Align.CENTER, 0, true);

        SquareProgressView(Context context, int stroke) {
            super(context);
            mStroke = stroke;
            mBarPaint.setStyle(Paint.Style.STROKE);
            mBarPaint.setStrokeWidth(stroke);
            mBarPaint.setStrokeJoin(Paint.Join.MITER);
            mBarPaint.setColor(0xff33b5e5);
        }

        void setProgress(double progress) {
            mProgress = progress;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The path is inset by half the stroke because the stroke is centred on it, which
            // keeps the whole line inside the view.
            float half = mStroke / 2f;
            mOutline.reset();
            // Starts at the top centre and runs right, down, left, up, then back along the top, so
            // the drawn part grows clockwise.
            mOutline.moveTo(w / 2f, half);
            mOutline.lineTo(w - half, half);
            mOutline.lineTo(w - half, h - half);
            mOutline.lineTo(half, h - half);
            mOutline.lineTo(half, half);
            mOutline.close();
            // Measured once per size change; onDraw only reads the length and cuts segments from
            // it.
            mMeasure.setPath(mOutline, false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mSegment.reset();
            // Example: a 200 by 200 view with an 8 px stroke has a 768 px outline; progress 25
            // draws 192 px, from the top centre to halfway down the right side.
            mMeasure.getSegment(0, (float) (mMeasure.getLength() * mProgress / 100), mSegment, true);
            canvas.drawPath(mSegment, mBarPaint);
            if (mShowProgress) {
                drawPercent(canvas);
            }
        }

        /** A text size of 0 means 4/10 of the view's height. */
        private void drawPercent(Canvas canvas) {
            PercentStyle style = mPercentStyle;
            float size = style.getTextSize() > 0 ? style.getTextSize() : getHeight() * 0.4f;
            mTextPaint.setTextSize(size);
            mTextPaint.setTextAlign(style.getAlign());
            mTextPaint.setColor(style.getTextColor());
            // The progress is truncated, so 99.9 shows as 99.
            String text = (int) mProgress + (style.isPercentSign() ? "%" : "");
            float x;
            if (style.getAlign() == Paint.Align.LEFT) {
                // Left or right aligned text sits two strokes in from that edge, one stroke clear
                // of the outline.
                x = mStroke * 2;
            } else if (style.getAlign() == Paint.Align.RIGHT) {
                x = getWidth() - mStroke * 2;
            } else {
                x = getWidth() / 2f;
            }
            // Ascent is negative, so this centres the glyphs on the middle: with ascent -30 and
            // descent 8, y is the half-height plus 11.
            float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(text, x, y, mTextPaint);
        }
    }
}
