/*
 * Date built from a boxed millisecond value; a null Long throws NullPointerException on unboxing.
 */
package com.apptimize;

import java.util.Date;

/**
 * A Date for a timestamp in milliseconds.
 */
final class TimestampDate extends Date {
    TimestampDate(Long millis, Object unused) {
        super(millis);
    }
}
