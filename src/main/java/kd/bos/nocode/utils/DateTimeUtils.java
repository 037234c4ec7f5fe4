/*
 * Gives the current time as a new Date on each call.
 */
package kd.bos.nocode.utils;

import java.util.Date;

public class DateTimeUtils {

    public static Date getNow() {
        return new Date();
    }
}
