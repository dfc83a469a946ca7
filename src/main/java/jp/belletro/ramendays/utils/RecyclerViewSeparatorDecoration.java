/*
 * Reserves room below each item except the adapter's last one in getItemOffsets, then paints the
 * divider in that room in onDraw. The divider spans the list's width inside its padding. With a
 * null divider, no room is reserved and nothing is drawn.
 */
package jp.belletro.ramendays.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a horizontal divider below every row but the last of a vertical list.
 */
public class RecyclerViewSeparatorDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    /** Uses the theme's list divider. */
    public RecyclerViewSeparatorDecoration(Context context) {
        // Reads listDivider from the context's theme; the TypedArray must be recycled after the
        // read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    public RecyclerViewSeparatorDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || isLast(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else {
            // The room below the item equals the divider's intrinsic height, which onDraw then
            // fills.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        // Horizontal padding is left clear on both sides.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Drawing starts below the child's bottom margin, in the room reserved by
            // getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // Uses the adapter position compared with the item count, not the child index. A child
        // that is last on screen but not last in the data still gets a divider.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }
}
