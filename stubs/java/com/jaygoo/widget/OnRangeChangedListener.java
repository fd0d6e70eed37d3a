/* Stand-in for the range seek bar library's listener, not served here (see README). */
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    /** The range changed to leftValue..rightValue, by the user's drag or not. */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    /** A drag of the left or right thumb starts. */
    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    /** A drag of the left or right thumb ends. */
    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
