package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the current group's header pinned on top while it scrolls.
 */
public class PinnedHeaderListView extends ExpandableListView {

    /**
     * The adapter gives the pinned header's state and content.
     */
    public interface PinnedHeaderListViewAdapter {
        /** No pinned header */
        int PINNED_HEADER_GONE = 0;
        /** Pinned at the top */
        int PINNED_HEADER_VISIBLE = 1;
        /** Pushed up by the next group's header */
        int PINNED_HEADER_PUSHED_UP = 2;

        /**
         * Returns the header state for the row at the top of the list.
         *
         * @param groupPosition group of the top row, -1 for a list header (addHeaderView)
         * @param childPosition child of the top row, -1 for a group row
         */
        int getPinnedHeaderState(int groupPosition, int childPosition);

        /**
         * Fills the pinned header for the current group.
         *
         * @param alpha 0-255, smaller while the header is pushed away
         */
        void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private View headerView;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the view pinned on top.
     */
    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // A top fading edge would cover the pinned header
            setFadingEdgeLength(0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows, so the header lies over them.
        super.dispatchDraw(canvas);
        ExpandableListAdapter adapter = getExpandableListAdapter();
        // With no header, no rows, or an adapter without the interface, nothing is pinned.
        if (headerView == null || getChildCount() == 0
                || !(adapter instanceof PinnedHeaderListViewAdapter)) {
            return;
        }
        PinnedHeaderListViewAdapter pinnedAdapter = (PinnedHeaderListViewAdapter) adapter;

        // Group and child of the top row
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        int state = pinnedAdapter.getPinnedHeaderState(group, child);
        if (state == PinnedHeaderListViewAdapter.PINNED_HEADER_GONE) {
            return;
        }

        int width = getWidth();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // An UNSPECIFIED height lets the header take its natural height.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(widthSpec, heightSpec);
        int height = headerView.getMeasuredHeight();

        int y = 0;
        int alpha = MAX_ALPHA;
        if (state == PinnedHeaderListViewAdapter.PINNED_HEADER_PUSHED_UP) {
            // The bottom of a group's last row is the top of the next group's header
            int bottom = getChildAt(0).getBottom();
            // The header moves only once the next group's header reaches it. Height 40 and bottom
            // 30 give y = -10 and alpha 255 * 30 / 40 = 191. A negative bottom gives alpha 0.
            if (bottom < height) {
                y = bottom - height;
                alpha = MAX_ALPHA * Math.max(bottom, 0) / height;
            }
        }

        // The adapter fills the header before the second measure, so its new content sets the
        // height.
        pinnedAdapter.configurePinnedHeader(headerView, group, child, alpha);
        // Measure again after the content changed
        headerView.measure(widthSpec, heightSpec);
        headerView.layout(0, y, width, y + headerView.getMeasuredHeight());
        // This class only draws the header; it does not add it as a child.
        drawChild(canvas, headerView, getDrawingTime());
    }
}
