/*
 * A RecyclerView that clears its adapter each time it is detached from a window; all three
 * constructors only forward to RecyclerView.
 */
package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * The superclass teardown runs before the swap; passing true makes swapAdapter also remove and
     * recycle the views it currently shows.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter so its views are released once the list leaves the window
        swapAdapter(null, true);
    }
}
