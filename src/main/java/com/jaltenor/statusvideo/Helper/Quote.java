/*
 * A value object holding one message's text, set once in the constructor.
 */
package com.jaltenor.statusvideo.Helper;

/** One message of messages.json. Every quote is of the one view type 0. */
public class Quote {
    private final String text;

    public Quote(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return 0;
    }
}
