/*
 * Replacement for com.sangcomz.fishbun.ItemDecoration.DividerItemDecoration (FishBun image-picker
 * library, not served by a registry): draws the theme's list divider between the rows of a
 * RecyclerView, by handing on to the support library's divider.
 */
package com.sangcomz.fishbun.ItemDecoration;

import android.content.Context;

public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
