/*
 * Wraps any BaseAdapter so that its rows animate in as the list-animation library shows them; the
 * rows themselves come unchanged from the wrapped adapter.
 */
package com.prilanor.pujia.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Rows come in like cards: they rise from below while tilting flat.
 */
public class CardsAnimationAdapter extends AnimationAdapter {
    private static final float TRANSLATION_Y = 400;
    private static final float ROTATION_X = 15;

    public CardsAnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    @Override
    public Animator[] getAnimators(ViewGroup parent, View view) {
        // Both animators run from the offset to rest: each row starts 400 px lower and tilted 15
        // degrees about its horizontal axis.
        return new Animator[] { ObjectAnimator.ofFloat(view, "translationY", TRANSLATION_Y, 0),
                ObjectAnimator.ofFloat(view, "rotationX", ROTATION_X, 0) };
    }
}
