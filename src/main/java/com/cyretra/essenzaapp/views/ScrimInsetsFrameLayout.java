/*
 * A frame layout that takes the window's system insets and paints a drawable over the inset strip
 * on each edge, for example behind a translucent status bar. The drawable comes from the
 * insetForeground attribute. fitSystemWindows records the insets and turns drawing on, and draw
 * then paints the four strips over the children. A listener can be told about each inset change.
 */
package com.cyretra.essenzaapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import edu.ua.membership.R;

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Read from insetForeground. It is null when the attribute is absent, and then nothing extra
     * is drawn.
     */
    private Drawable insetsDrawable;
    /**
     * One Rect is reused for every strip, so draw does not allocate.
     */
    private Rect scrimRect = new Rect();
    /**
     * Null until the first call to fitSystemWindows.
     */
    private Rect insets;
    private OnInsetsListener insetsListener;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (attributes == null) {
            return;
        }

        // It may be null when the attribute is not set.
        insetsDrawable = attributes.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
        attributes.recycle();

        // The view's own drawing stays off until insets arrive.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The insets are copied, so later changes to the caller's Rect do not alter the stored
        // values.
        this.insets = new Rect(insets);
        // Drawing is turned on only when there is a drawable to paint.
        setWillNotDraw(insetsDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        if (null != insetsListener) {
            insetsListener.onInsetsChanged(insets);
        }

        return true; // consume insets
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // The strips are painted after super.draw, so they cover the children.
        if (insets != null && insetsDrawable != null) {
            int sc = canvas.save();
            // Moves the origin by the scroll offset, so the strips stay at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            insetsDrawable.setBounds(scrimRect);
            insetsDrawable.draw(canvas);

            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            insetsDrawable.setBounds(scrimRect);
            insetsDrawable.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            insetsDrawable.setBounds(scrimRect);
            insetsDrawable.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetsDrawable.setBounds(scrimRect);
            insetsDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetsDrawable != null) {

            // Lets the drawable ask this view to redraw when it changes. The callback is cleared
            // on detach so the drawable no longer refers to the view.
            insetsDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetsDrawable != null) {

            insetsDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsListener onInsetsListener) {
        this.insetsListener = onInsetsListener;
    }

    /**
     * Simple interface to listen for inset changes.
     */
    public interface OnInsetsListener {
        /**
         * Called when the window insets have changed.
         *
         * @param insets Current window insets
         */
        void onInsetsChanged(Rect insets);
    }
}
