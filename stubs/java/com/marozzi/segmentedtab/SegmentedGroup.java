/* Stand-in for the segmented tab library, not served here (see README): a row of tabs, one checked. */
package com.marozzi.segmentedtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedGroup extends LinearLayout implements View.OnClickListener {
    /** Told of the tab the user checks, with its position. */
    public interface OnSegmentedGroupListener {
        void onSegmentedTabSelected(SegmentedTab tab, int position);
    }

    private OnSegmentedGroupListener listener;

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
            ((SegmentedTab) getChildAt(i)).setChecked(i == 0);
        }
    }

    public void setOnSegmentedGroupListener(OnSegmentedGroupListener listener) {
        this.listener = listener;
    }

    /** Checks the tab, unchecks the others and tells the listener; a checked tab stays as it is. */
    @Override
    public void onClick(View view) {
        if (view.isSelected()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ((SegmentedTab) getChildAt(i)).setChecked(getChildAt(i) == view);
        }
        if (listener != null) {
            listener.onSegmentedTabSelected((SegmentedTab) view, indexOfChild(view));
        }
    }
}
