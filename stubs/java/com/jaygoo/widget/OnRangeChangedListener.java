/* Stand-in for the range seek bar library's listener, not served here (see README). */
package com.jaygoo.widget;

public interface a_2 {
    /** The range changed to left..right, by the user's drag or not. */
    void a(RangeSeekBar bar, float left, float right, boolean isFromUser);

    /** A drag of the left or right thumb starts. */
    void a(RangeSeekBar bar, boolean isLeft);

    /** A drag of the left or right thumb ends. */
    void b(RangeSeekBar bar, boolean isLeft);
}
