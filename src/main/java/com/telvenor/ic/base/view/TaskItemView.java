package com.telvenor.ic.base.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * Views of a task row (list_item_task.xml) on the home list.
 */
public class TaskItemView {

    /** Period label */
    public TextView tvPeriod;
    /** Time */
    public TextView tvTime;
    /** Treatment name */
    public TextView tvTask;

    private ImageView imgFinished;

    /**
     * view must come from list_item_task.xml; an id missing from it leaves its field null.
     */
    public TaskItemView(Context context, View view) {
        tvPeriod = (TextView) view.findViewById(R.id.text_period);
        tvTime = (TextView) view.findViewById(R.id.text_time);
        tvTask = (TextView) view.findViewById(R.id.text_task);
        imgFinished = (ImageView) view.findViewById(R.id.img_finished);
    }

    /**
     * Shows whether the task is done today.
     */
    public void setFinished(boolean finished) {
        // GONE rather than INVISIBLE, so the icon takes no space on unfinished rows.
        imgFinished.setVisibility(finished ? View.VISIBLE : View.GONE);
    }
}
