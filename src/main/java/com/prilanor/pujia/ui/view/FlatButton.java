/*
 * A Button whose background, text colour, font and optional touch animation come from a FlatUI
 * Attributes object. init reads XML attributes into that object once, then builds layered rounded
 * drawables for the normal, pressed and disabled states. It also sets the text colour and
 * typeface. A theme change runs init again without XML, so values already in attributes are kept
 * and only the visuals are rebuilt. onTouchEvent and onDraw forward to the touch animator only
 * while a touch effect is on.
 */
package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.cengalabs.flatui.Attributes;
import com.cengalabs.flatui.FlatUI;
import com.cengalabs.flatui.TouchEffectAnimator;
import com.prilanor.pujia.R;

/**
 * 
 * 扁平按钮，效果主要实现了文字的字体，颜色的选择，触摸后的statue变化
 *
 */
public class FlatButton extends Button implements Attributes.AttributeChangeListener {

    private TouchEffectAnimator touchEffectAnimator;

    private Attributes attributes;

    /**
     * Height in pixels of the raised block effect below the face. It is 0 unless set in XML, which
     * gives a flat button with no offset.
     */
    private int bottom = 0;

    public FlatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FlatButton(Context context) {
        super(context);
        init(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The animator sees the event first, but the result still comes from Button, so click
        // handling is unchanged.
        if (attributes.hasTouchEffect() && touchEffectAnimator != null) {
            touchEffectAnimator.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The effect is drawn before super.onDraw, so the text is painted over it.
        if (attributes.hasTouchEffect() && touchEffectAnimator != null) {
            touchEffectAnimator.onDraw(canvas);
        }
        super.onDraw(canvas);
    }

    @SuppressWarnings("deprecation")
    private void init(AttributeSet attrs) {

        //save text padding values, because they are lost when assigning a background
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingLeft = getPaddingLeft();
        int paddingBottom = getPaddingBottom();

        // Created only on the first call, so init(null) from onThemeChange reuses the values read
        // from XML.
        if (attributes == null) {
            attributes = new Attributes(this, getResources());
        }

        if (attrs != null) {

            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.fl_FlatButton);

            // The theme is read first, falling back to Attributes.DEFAULT_THEME when absent.
            int theme = array.getResourceId(R.styleable.fl_FlatButton_fl_theme, Attributes.DEFAULT_THEME);
            attributes.setThemeSilent(theme, getResources());

            attributes.setTouchEffect(array.getInt(R.styleable.fl_FlatButton_fl_touchEffect, 0));
            attributes.setFontFamily(array.getString(R.styleable.fl_FlatButton_fl_fontFamily));
            attributes.setFontWeight(array.getString(R.styleable.fl_FlatButton_fl_fontWeight));
            attributes.setFontExtension(array.getString(R.styleable.fl_FlatButton_fl_fontExtension));
            attributes.setTextAppearance(array.getInt(R.styleable.fl_FlatButton_fl_textAppearance, 0));
            attributes.setRadius(array.getDimensionPixelSize(R.styleable.fl_FlatButton_fl_cornerRadius, Attributes.DEFAULT_RADIUS_PX));

            // Falls back to the current value, which is 0 on the first init.
            bottom = array.getDimensionPixelSize(R.styleable.fl_FlatButton_fl_blockButtonEffectHeight, bottom);

            // The array is recycled after the last read and must not be used afterwards.
            array.recycle();
        }

        if (attributes.hasTouchEffect()) {
            // A touch effect value of 2 selects the ripple.
            boolean hasRipple = attributes.getTouchEffect() == 2;
            touchEffectAnimator = new TouchEffectAnimator(this);
            touchEffectAnimator.setHasRippleEffect(hasRipple);
            touchEffectAnimator.setEffectColor(attributes.getColor(1));
            touchEffectAnimator.setClipRadius(attributes.getRadius());
        }

        ShapeDrawable frontNormal;
		// Each layer gets its own ShapeDrawable because each needs its own paint colour and
		// padding.
		float r[] = attributes.getOuterRadius();
		RoundRectShape rr = new RoundRectShape(r, null, null);
		frontNormal = new ShapeDrawable(rr);
		frontNormal.getPaint().setColor(attributes.getColor(2));

        ShapeDrawable backNormal;
		r = attributes.getOuterRadius();
		rr = new RoundRectShape(r, null, null);
		backNormal = new ShapeDrawable(rr);
		backNormal.getPaint().setColor(attributes.getColor(1));
		// LayerDrawable insets later layers by the padding of earlier ones by default. With bottom
		// = 8, the front face sits 8 px above the bottom here, and 4 px above it when pressed, so
		// it appears to sink by 4 px.
		backNormal.setPadding(0, 0, 0,bottom);

        LayerDrawable normal = new LayerDrawable(new Drawable[] {backNormal, frontNormal });

        ShapeDrawable frontPressed;
		r = attributes.getOuterRadius();
		rr = new RoundRectShape(r, null, null);
		frontPressed = new ShapeDrawable(rr);
		frontPressed.getPaint().setColor(attributes.getColor(1));

        ShapeDrawable backPressed;
		r = attributes.getOuterRadius();
		rr = new RoundRectShape(r, null, null);
		backPressed = new ShapeDrawable(rr);
		backPressed.getPaint().setColor(attributes.getColor(0));
        // With bottom = 0 the pressed back keeps no padding, matching the flat normal state.
        if(bottom != 0)
        {
	        backPressed.setPadding(0, 0, 0,bottom/2);
        }

        LayerDrawable pressed = new LayerDrawable(new Drawable[] {backPressed, frontPressed });


        ShapeDrawable frontDisabled;
		r = attributes.getOuterRadius();
		rr = new RoundRectShape(r, null, null);
		frontDisabled = new ShapeDrawable(rr);
		frontDisabled.getPaint().setColor(attributes.getColor(3));
		// Alpha 160 of 255 lets the back colour show through the disabled face.
		frontDisabled.getPaint().setAlpha(160);

        ShapeDrawable backDisabled;
		r = attributes.getOuterRadius();
		rr = new RoundRectShape(r, null, null);
		backDisabled = new ShapeDrawable(rr);
		backDisabled.getPaint().setColor(attributes.getColor(2));

        LayerDrawable disabled = new LayerDrawable(new Drawable[] {backDisabled, frontDisabled });


        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches. With a touch effect the pressed
        // entry is left out, so a pressed, enabled button falls through to normal and the animator
        // gives the feedback.
        if (!attributes.hasTouchEffect()) {
            drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        }
        // A focused button shows the pressed look. This entry must stay before the bare enabled
        // state, or it would never match.
        drawable.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_enabled}, pressed);
        drawable.addState(new int[] {android.R.attr.state_enabled }, normal);
        // The negated attribute matches any view that is not enabled.
        drawable.addState(new int[] {-android.R.attr.state_enabled }, disabled);

        setBackgroundDrawable(drawable);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Appearance 1 uses colour index 0, appearance 2 uses index 3, and any other value,
        // including the default 0, gives white.
        if (attributes.getTextAppearance() == 1) {
            setTextColor(attributes.getColor(0));
        } else if (attributes.getTextAppearance() == 2) {
            setTextColor(attributes.getColor(3));
        } else {
            setTextColor(Color.WHITE);
        }

        //Set typeface
        if (!isInEditMode()) {
            Typeface typeface = FlatUI.getFont(getContext(), attributes);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }

    /**
     * Returns the button's attributes.
     */
    public Attributes getAttributes() {
        return attributes;
    }

    @Override
    public void onThemeChange() {
        // init runs again without XML. bottom keeps its last value, and the drawables, text colour
        // and typeface are rebuilt from the updated attributes.
        init(null);
    }
}
