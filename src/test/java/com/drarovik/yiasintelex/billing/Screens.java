/*
 * Test helpers read the rows and size of a RecyclerView that a screen has filled.
 */
package com.drarovik.yiasintelex.billing;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Helpers for the billing and grades screen tests. */
class Screens {

    /** The row view at position of a list the screen has filled, laid out. */
    static View row(RecyclerView list, int position) {
        // Views in a test are never laid out on their own, so the list is measured and laid out at
        // 1080×4000 to bind the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // This gives null, and so a NullPointerException, if position is outside the rows laid
        // out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(RecyclerView list) {
        // -1 means no adapter yet, which differs from an empty list at 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
