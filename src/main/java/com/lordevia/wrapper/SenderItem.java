package com.lordevia.wrapper;

/**
 * One message of the list: the number that is played and its text.
 */
public class SenderItem {
    int message_number;
    String message_text;

    public int getMessage_number() {
        return message_number;
    }

    public String getMessage_text() {
        return message_text;
    }
}
