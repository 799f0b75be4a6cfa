package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * A popup beside an anchor view that shows {@link #content}.
 */
public class ExplainView {

    /** The text to explain */
    public String content;

    protected Context context;
    private PopupWindow window;
    private View contentView;
    /** Top of the popup on the screen */
    private int y;

    public ExplainView(Context context) {
        this.context = context;
        window = new PopupWindow(context);
        // A background lets an outside touch or back close the popup
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Being focusable lets the back key dismiss the popup, and outside touches close it too.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    public void setContentView(int layout) {
        // Inflated without a parent, so the root's layout params are dropped. The size comes from
        // measuring in show instead.
        contentView = LayoutInflater.from(context).inflate(layout, null);
        window.setContentView(contentView);
    }

    /**
     * Fills in content, places the popup from the anchor's screen rect and shows it.
     */
    public void show(View anchor) {
        // setContentView must be called first, and its layout must contain text_explain.
        TextView tvExplain = (TextView) contentView.findViewById(R.id.text_explain);
        tvExplain.setText(content);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The anchor's bounds in screen pixels. For example, an anchor at (20, 300), 100 wide and
        // 80 tall gives (20, 300, 120, 380).
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        onMeasureAndLayout(anchorRect, contentView);

        window.setWidth(contentView.getMeasuredWidth());
        window.setHeight(contentView.getMeasuredHeight());
        // x is always 0 because the popup is measured to the full screen width.
        window.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, y);
    }

    /**
     * Measures contentView and gives the position through setWidgetSpecs; by default below the anchor.
     */
    protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
        // The width is exactly the screen width and the height is unbounded, so the measured
        // height is the content's full height.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The default puts the top at the anchor's bottom edge. An anchor at y 300 that is 80 tall
        // gives y 380.
        setWidgetSpecs(anchorRect.bottom, false);
    }

    /**
     * Sets the popup position.
     *
     * @param y top of the popup on the screen
     * @param onTop whether the popup sits above the anchor (y already accounts for it)
     */
    protected void setWidgetSpecs(int y, boolean onTop) {
        // Only stored here. show reads it when it places the popup.
        this.y = y;
    }

    public int getScreenWidth() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
