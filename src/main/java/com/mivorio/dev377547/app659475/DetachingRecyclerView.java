/*
 * A RecyclerView that lets go of its adapter each time the view is detached from its window, so a
 * detached view keeps no adapter.
 */
package com.mivorio.dev377547.app659475;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base class detaches first; the swap below then removes and recycles the item views
        // still shown, through its true flag.
        super.onDetachedFromWindow();

        // drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
