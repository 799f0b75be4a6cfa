/*
 * A vertical picker that shows the items around a current index and moves through them by drag,
 * fling and a final snap. Drags feed doScroll directly. Flings start a Scroller, which the
 * animation runnable replays into doScroll frame by frame. A release without a fling, or the end
 * of a fling, calls settle, which animates scrollOffset back to zero. doScroll alone turns the
 * pixel offset into item changes, and onDraw paints from currentItem plus scrollOffset.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.telvenor.ic.base.adapter.OnWheelChangedListener;
import com.telvenor.ic.base.adapter.OnWheelScrollListener;
import com.telvenor.ic.base.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: draws the items around the current one, scrolls by drag and fling and settles on an item.
 */
public class WheelView extends View {

    /** Visible items */
    private static final int VISIBLE_ITEMS = 5;
    /** Duration of the settle animation (ms) */
    private static final int SETTLE_DURATION = 300;
    /** Animation frame delay (ms) */
    private static final int FRAME_DELAY = 16;

    private WheelAdapter adapter;
    private int currentItem = 0;
    /** Scroll offset from the current item; positive moves the content up */
    private int scrollOffset = 0;
    /**
     * Twice the text size; e.g. 40px text gives 80px rows.
     */
    private int itemHeight;

    private Paint textPaint;
    private Paint bandPaint;

    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * The last Scroller position read by the animation; fling and settle both start the Scroller
     * at 0 and reset this, so each frame passes only the change since the previous frame.
     */
    private int lastScrollerY;
    /** Whether the running animation settles (else it is a fling) */
    private boolean settling;
    /**
     * Pairs startScrolling with finishScrolling, so scrolling listeners get one start and one
     * finish per gesture however many drag or fling events arrive.
     */
    private boolean isScrolling;

    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                context.getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint = new Paint();
        bandPaint.setColor(0xFF2E6F8E);
        itemHeight = (int) (textSize * 2);

        gestureDetector = new GestureDetector(context, gestureListener);
        scroller = new Scroller(context);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter resets to item 0 without notifying changing listeners; requestLayout is
        // needed because the width depends on the adapter's maximum length.
        currentItem = 0;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Jumps to an item.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Out-of-range indices are clamped, e.g. 30 with 24 items becomes 23; the offset is
        // cleared so that the item is drawn centred.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        scrollOffset = 0;
        changeItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void changeItem(int index) {
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = adapter == null ? 2 : adapter.getMaximumLength();
        // The width fits the longest item as that many '0' widths, plus two more for margin;
        // without an adapter a length of 2 is assumed.
        int width = (int) (textPaint.measureText("0") * (length + 2)) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        int center = getHeight() / 2;
        // Band behind the current item
        canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, bandPaint);

        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2;
        // One extra row on each side is drawn (seven rows for five visible), so that partly
        // scrolled rows at the edges are not left blank.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            // Indices before the first item or after the last are passed to the adapter unchanged;
            // a null result skips that row.
            String text = adapter.getItem(currentItem + i);
            if (text == null) {
                continue;
            }
            // Rows are spaced by itemHeight from the centre and all shift up by scrollOffset; e.g.
            // offset 30 with 80px rows puts the next item 50px below centre.
            float y = center + i * itemHeight - scrollOffset;
            textPaint.setColor(i == 0 ? 0xFFFFFFFF : 0xFF999999);
            canvas.drawText(text, getWidth() / 2f, y + textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return true;
        }
        // Without a fling on release, settle on the nearest item
        int action = event.getActionMasked();
        if (!gestureDetector.onTouchEvent(event)
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            settle();
        }
        return true;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            stopAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the previous y minus the current y, so dragging up gives a positive
            // delta and moves to later items.
            doScroll((int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            int range = itemHeight * adapter.getItemsCount();
            lastScrollerY = 0;
            settling = false;
            // The velocity is negated because a finger moving up has a negative velocityY but must
            // produce positive offsets.
            scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -range, range);
            post(animation);
            return true;
        }
    };

    /**
     * Scrolls by pixels, changing the current item per full item height; stops at both ends.
     */
    private void doScroll(int delta) {
        scrollOffset += delta;
        int max = adapter.getItemsCount() - 1;
        // Whole item heights in the offset become index steps, and the remainder stays as offset;
        // e.g. currentItem 3, offset 200 and height 80 give pos 5 and offset 40.
        int pos = currentItem + scrollOffset / itemHeight;
        pos = Math.max(0, Math.min(pos, max));
        scrollOffset -= (pos - currentItem) * itemHeight;
        // At the first or last item the offset cannot point further outward, which makes the ends
        // hard stops.
        if ((pos == 0 && scrollOffset < 0) || (pos == max && scrollOffset > 0)) {
            scrollOffset = 0;
        }
        changeItem(pos);
        invalidate();
    }

    /**
     * Animates to the nearest item.
     */
    private void settle() {
        if (scrollOffset == 0) {
            finishScrolling();
            return;
        }
        // doScroll keeps the offset inside the ends, so past half there is always an item to settle on
        int distance = -scrollOffset;
        // Past half an item the wheel snaps forward to the next item, and short of that it snaps
        // back; e.g. with height 80, offset 50 gives distance 30 and offset 20 gives -20.
        if (scrollOffset > itemHeight / 2) {
            distance = itemHeight - scrollOffset;
        } else if (scrollOffset < -itemHeight / 2) {
            distance = -itemHeight - scrollOffset;
        }
        lastScrollerY = 0;
        settling = true;
        scroller.startScroll(0, 0, 0, distance, SETTLE_DURATION);
        post(animation);
    }

    private void stopAnimation() {
        scroller.forceFinished(true);
        removeCallbacks(animation);
    }

    /** One frame of a fling or settle animation */
    private Runnable animation = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // When a fling ends, settle runs next to align the item it stopped between; when a
            // settle ends, the gesture is finished.
            if (more && !scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            } else if (settling) {
                settling = false;
                finishScrolling();
            } else {
                settle();
            }
        }
    };

    private void startScrolling() {
        if (!isScrolling) {
            isScrolling = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrolling) {
            isScrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
