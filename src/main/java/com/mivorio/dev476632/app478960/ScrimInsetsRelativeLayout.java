/*
 * Draws the scrim drawable over the edge bands of this RelativeLayout given by the system window
 * insets. fitSystemWindows keeps a copy of the insets, turns drawing on if a scrim exists and
 * posts a redraw for the next animation frame; draw then paints the top and bottom bands across
 * the full width and the side bands between them. Attaching to a window makes the view the
 * drawable's callback, and detaching clears it.
 */
package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    /**
     * Null before fitSystemWindows has run, so draw skips the scrim until the first insets arrive.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context ctx, AttributeSet attrs, int defaultStyle) {
        super(ctx, attrs, defaultStyle);
        init(ctx, attrs, defaultStyle);
    }

    private void init(Context ctx, AttributeSet attrs, int defaultStyle) {
        // This uses the ScrimInsetsFrameLayout styleable, so all three scrim layouts share one
        // attribute set. Only insetForeground is read and the array is recycled straight after.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Starts with drawing off; fitSystemWindows turns it on only if insetForeground gave a
        // drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saved = c.save();
            c.translate(getScrollX(), getScrollY());

            // Draw top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: width 1080 with top inset 63 gives a top band from (0, 0) to (1080, 63); a
            // zero inset gives an empty band.
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            // Draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            // Draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            // Draw right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(c);

            c.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying guards against the caller reusing its Rect, and returning true keeps the insets
        // from being passed to child views as well.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // As callback, the view gets the drawable's invalidate requests, so an animated scrim
            // redraws.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface OnInsetsCallback {

    }
}
