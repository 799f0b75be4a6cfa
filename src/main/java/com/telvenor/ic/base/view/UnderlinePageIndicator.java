/*
 * Draws one underline segment, 1/count of the width, under the current page of a ViewPager and
 * slides it as the pager scrolls. setViewPager registers this view as the pager's page-change
 * listener and seeds the current page. After that, onPageScrolled supplies the page and offset on
 * each frame, onPageSelected covers jumps made while idle, and onDraw turns currentPage +
 * pageOffset into a left edge. Nothing is drawn before setViewPager, or while the pager's adapter
 * is missing or empty.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ViewPager indicator: an underline under the current page that follows the scroll.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private int currentPage;
    /** Fraction scrolled towards the next page, 0-1 */
    private float pageOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private Paint paint;
    /** Line height when no height is given */
    private int lineHeight;

    public UnderlinePageIndicator(Context context) {
        super(context);
        init();
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xFF4CAF50);
        // The default height is 3dp in pixels; onMeasure adds vertical padding, and a fixed height
        // from the layout takes precedence through resolveSize.
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    /**
     * Follows this pager (takes its OnPageChangeListener).
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        viewPager.setOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        pageOffset = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Each page gets an equal slice of the padded width; e.g. width 300, no padding and 3
        // pages give 100px slices, and page 1 scrolled 0.5 puts the line at 150-250.
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (currentPage + pageOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // A jump without a drag gives no onPageScrolled
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Tracked only so that onPageSelected can tell an idle jump from a drag, during which
        // onPageScrolled already moves the line.
        scrollState = state;
    }
}
