/*
 * Builds a switch-style toggle that is drawn entirely by its background. A StateListDrawable picks
 * one of four layered rounded-rectangle drawables for each checked/enabled combination, and the
 * text is blanked so only that drawing shows. init reads the size, corner radius and theme from
 * XML when they are given, then rebuilds every drawable from the shared Attributes object. A theme
 * change calls init again without XML, so the last size is kept while the drawables are rebuilt
 * from the current Attributes.
 */
package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.cengalabs.flatui.Attributes;
import com.prilanor.pujia.R;

public class FlatToggleButton extends ToggleButton implements
		Attributes.AttributeChangeListener {

	/**
	 * Supplies the colours and corner radius for every drawable; it is created once and reused on
	 * later init calls.
	 */
	private Attributes attributes;

	// base size of the toggle; the knob inset is derived from it
	private int space = 14;
	/**
	 * Inset of the knob inside its track, a tenth of space by integer division: the default 14
	 * gives 1 pixel, and any space below 10 gives 0.
	 */
	private int padding = space / 10;

	public FlatToggleButton(Context context) {
		super(context);
		init(null);
	}

	public FlatToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public FlatToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	// 初始化
	private void init(AttributeSet attrs) {
		// This guard keeps the same Attributes instance when onThemeChange runs init again.
		if (attributes == null) {
			attributes = new Attributes(this, getResources());
		}

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.fl_FlatToggleButton);
			int theme = a.getResourceId(R.styleable.fl_FlatToggleButton_fl_theme, Attributes.DEFAULT_THEME);
			attributes.setThemeSilent(theme, getResources());
			attributes.setRadius(a.getDimensionPixelSize(
					R.styleable.fl_FlatToggleButton_fl_cornerRadius, Attributes.DEFAULT_RADIUS_PX));
			// space keeps its current value when the attribute is absent; padding is recomputed
			// here because its field initializer ran with the default space.
			space = a.getDimensionPixelSize(R.styleable.fl_FlatToggleButton_fl_space, space);
			padding = space / 10;
			a.recycle();
		}

		float[] outerR;
		RoundRectShape rr;
		ShapeDrawable sd;
		InsetDrawable uncheckedEnabledFront;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(attributes.getColor(2));
		// The knob is a rounded shape inset by padding on all sides.
		uncheckedEnabledFront = new InsetDrawable(sd, padding);
		
		
		ShapeDrawable uncheckedEnabledBack;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(Color.parseColor("#f2f2f2"));
		// The width is space/2*5 with integer division, so 14 gives 35 and 15 also gives 35; only
		// this layer sets an intrinsic size.
		sd.setIntrinsicWidth(space/2*5);
		sd.setIntrinsicHeight(space);
		// LayerDrawable insets each later layer by the padding of the earlier layers, so this
		// right padding squeezes the knob layer to the left end of the track.
		sd.setPadding(0, 0, space/2*5, 0);
		
		uncheckedEnabledBack = sd;
		LayerDrawable uncheckedEnabled = new LayerDrawable(new Drawable[] { uncheckedEnabledBack,
				uncheckedEnabledFront });

		InsetDrawable checkedEnabledFront;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(attributes.getColor(2));
		checkedEnabledFront = new InsetDrawable(sd, padding);
		
		
		ShapeDrawable checkedEnabledBack;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(attributes.getColor(3));
		// Left padding instead of right padding moves the knob to the right end, which shows the
		// checked state along with the different track colour.
		sd.setPadding(space/2*5, 0, 0, 0);
		checkedEnabledBack = sd;
		
		LayerDrawable checkedEnabled = new LayerDrawable(new Drawable[] { checkedEnabledBack,
				checkedEnabledFront });
		
		InsetDrawable uncheckedDisabledFront;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(Color.parseColor("#d2d2d2"));
		uncheckedDisabledFront = new InsetDrawable(sd, padding);
		
		ShapeDrawable uncheckedDisabledBack;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(Color.parseColor("#f2f2f2"));
		sd.setPadding(0, 0, space/2*5, 0);
		uncheckedDisabledBack = sd;
		LayerDrawable uncheckedDisabled = new LayerDrawable(new Drawable[] { uncheckedDisabledBack,
				  uncheckedDisabledFront });
		
		InsetDrawable checkedDisabledFront;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(attributes.getColor(3));
		checkedDisabledFront = new InsetDrawable(sd, padding);
		
		ShapeDrawable checkedDisabledBack;
		outerR = attributes.getOuterRadius();
		rr = new RoundRectShape(outerR, null, null);
		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(Color.parseColor("#f2f2f2"));
		sd.setPadding(space/2*5, 0, 0, 0);
		checkedDisabledBack = sd;
		LayerDrawable checkedDisabled = new LayerDrawable(new Drawable[] { checkedDisabledBack,
				  checkedDisabledFront });
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		// Each state set names both checked and enabled, so exactly one of the four entries
		// matches any combination; each entry is wrapped in a further 2*padding inset around the
		// whole switch.
		stateListDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_enabled },
				new InsetDrawable(uncheckedEnabled, 2 * padding));
		 stateListDrawable.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled },
		 new InsetDrawable(checkedEnabled, 2 * padding));
		 stateListDrawable.addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_enabled },
		 new InsetDrawable(uncheckedDisabled, 2 * padding));
		 stateListDrawable.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled },
		 new InsetDrawable(checkedDisabled, 2 * padding));
		 setBackgroundDrawable(stateListDrawable);

		// Blank text and a zero text size keep the on/off labels from drawing over the background.
		setText("");
		setTextOff("");
		setTextOn("");
		setTextSize(0);
	}

	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Rebuilds the drawables with null attrs, so XML is not reread and space and padding keep the
	 * values from the last XML init.
	 */
	@Override
	public void onThemeChange() {
		init(null);
	}
}
