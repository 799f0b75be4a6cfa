/*
 * Draws a horizontal score bar with the score number above it. setScore stores the score and a
 * width cap, and clearScore hides everything; both only set fields and invalidate, and onDraw
 * reads those fields. onMeasure makes the view one text line, the gap and the bar tall, while
 * onDraw ends the bar at the smaller of the given width and the view width.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A score bar: across the given width, a bar filled to score% and the number.
 */
public class ScoreView extends View {

    /**
     * Kept as given; the fill clamps it to 0-100, but the printed number does not.
     */
    private int score;
    /** Whether a score is shown */
    private boolean hasScore = false;
    /** Width available to the bar */
    private int scoreWidth;

    private Paint trackPaint;
    private Paint barPaint;
    private Paint textPaint;
    private float barHeight;
    private float gap;

    public ScoreView(Context context) {
        super(context);
        init();
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Bar height and the gap between the number and the bar are fixed in dp and converted to
        // pixels once here; onMeasure and onDraw both depend on them.
        barHeight = dp(12);
        gap = dp(6);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFFDDDDDD);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(0xFF4CAF50);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFF333333);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Shows a score.
     *
     * @param score 0-100
     * @param width width available to the bar, in pixels
     */
    public void setScore(int score, int width) {
        this.score = score;
        this.scoreWidth = width;
        hasScore = true;
        invalidate();
    }

    /**
     * Empties the view.
     */
    public void clearScore() {
        hasScore = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The height is the text line (descent minus ascent, where ascent is negative), plus the
        // gap, the bar and the vertical padding; e.g. a 30px line, a 9px gap and an 18px bar give
        // 57px of content.
        int height = (int) (fm.descent - fm.ascent + gap + barHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasScore) {
            return;
        }
        float left = getPaddingLeft();
        // scoreWidth caps the right edge, so a width smaller than the view leaves the rest blank;
        // the right padding is subtracted after the cap.
        float right = Math.min(scoreWidth, getWidth()) - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float top = bottom - barHeight;
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // The fill end is a linear share of the track, with the score first clamped to 0-100; e.g.
        // left 0, right 200 and score 75 give end 150.
        float end = left + (right - left) * Math.max(0, Math.min(score, 100)) / 100f;
        canvas.drawRect(left, top, end, bottom, barPaint);

        // The number sits above the end of the fill, kept inside the bar
        String text = String.valueOf(score);
        float textWidth = textPaint.measureText(text);
        // Centres the number on the fill end, then clamps it so it neither passes the right edge
        // nor starts left of the track; e.g. end 150, textWidth 20 and right 200 give x 140.
        float x = Math.max(left, Math.min(end - textWidth / 2, right - textWidth));
        // The baseline sits one gap plus the descent above the bar top, so the bottom of the
        // glyphs clears the bar by the gap.
        canvas.drawText(text, x, top - gap - textPaint.descent(), textPaint);
    }
}
