/*
 * Checks that TimeFormat.format truncates milliseconds to whole seconds and adds an hour field
 * only from 3600000 on.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsThenHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
