/*
 * Pins TimeFormat.format on millisecond input: seconds are truncated, hours appear only from
 * 3600000, and negative values print as 0:00.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

	@Test
	public void formatsMinutesBelowAnHourAndHoursFromAnHourUpAndNegativeAsZero() {
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:05", TimeFormat.format(3605000));
		assertEquals("0:00", TimeFormat.format(-1));
	}
}
