package com.telvenor.ic.base.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * Views of a tag row (list_item_test.xml) in the symptom test.
 */
public class TestItemView {

    /** Tag text */
    public TextView tvTrouble;
    /** Checked state */
    public CheckBox check;
    /** Icon that opens the explanation */
    public ImageView imgInfo;
    /** Bottom line under a group's last row */
    public View testfootline;

    /**
     * view must come from list_item_test.xml; an id missing from it leaves its field null.
     */
    public TestItemView(Context context, View view) {
        tvTrouble = (TextView) view.findViewById(R.id.text_trouble);
        check = (CheckBox) view.findViewById(R.id.checkbox);
        imgInfo = (ImageView) view.findViewById(R.id.img_info);
        testfootline = view.findViewById(R.id.testfootline);
    }
}
