/* Stand-in for the segmented tab library, not served here (see README): one tab of the group. */
package com.marozzi.segmentedtab;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SegmentedTab extends TextView {
    public SegmentedTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setChecked(false);
    }

    /** The checked tab is filled, the other outlined in white text on dark. */
    void setChecked(boolean checked) {
        setSelected(checked);
        setBackgroundColor(checked ? Color.WHITE : Color.rgb(48, 63, 159));
        setTextColor(checked ? Color.rgb(48, 63, 159) : Color.WHITE);
    }
}
