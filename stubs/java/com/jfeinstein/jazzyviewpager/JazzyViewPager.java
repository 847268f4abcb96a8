// Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager, not served by any registry): a support ViewPager
// that takes a transition effect and the page object of each position. It pages plainly: the effect is kept
// but not animated.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
    }

    private TransitionEffect effect = TransitionEffect.Standard;
    private final SparseArray<Object> objects = new SparseArray<>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public TransitionEffect getTransitionEffect() {
        return effect;
    }

    /** Called by a pager adapter from instantiateItem with the object it made for the position. */
    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    public Object getObjectForPosition(int position) {
        return objects.get(position);
    }
}
