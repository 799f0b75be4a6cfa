package com.telvenor.ic.base.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * Views of the advice row (advice.xml) on the home list.
 */
public class AdviceItemView {

    /** Icon of the advice type */
    public ImageView imgType;
    /** Advice title */
    public TextView tvTitle;

    /**
     * view must come from the advice row layout. findViewById returns null for a missing id.
     */
    public AdviceItemView(Context context, View view) {
        imgType = (ImageView) view.findViewById(R.id.img_type);
        tvTitle = (TextView) view.findViewById(R.id.text_title);
    }
}
