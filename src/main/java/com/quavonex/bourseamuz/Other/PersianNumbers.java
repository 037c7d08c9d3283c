package com.quavonex.bourseamuz.Other;

/**
 * Turns the digits 0-9 of a text into Persian digits, e.g. "12" becomes "۱۲". Other characters
 * stay as they are.
 */
public class PersianNumbers {

    public static String toPersianDigits(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') {
                result.append((char) ('۰' + (c - '0')));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
