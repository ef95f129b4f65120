/*
 * Plain JUnit checks of how durations, times and sizes are formatted, which feed date forms parse,
 * and how episode durations are read.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

public class FormatRulesTest {
	@Test
	public void durationsAndTimesShowMinutesAndSecondsAndHoursFromAnHourOn() {
		// formatDuration takes seconds. 75 gives 1:15, and the hour field appears from 3600
		// seconds on: 3675 is 1:01:15.
		assertEquals("0:00", FormatUtils.formatDuration(0));
		assertEquals("1:15", FormatUtils.formatDuration(75));
		assertEquals("1:01:15", FormatUtils.formatDuration(3675));
		// formatTime takes milliseconds and drops the remainder: 90,999 ms shows as 1:30, not
		// 1:31.
		assertEquals("1:30", FormatUtils.formatTime(90999));
		// 3071 bytes give 2, so the size is divided by 1024 and truncated.
		assertEquals(2, FormatUtils.formatSize(2048 + 1023));
	}

	@Test
	public void feedDatesParseInTheirCommonFormsAndOthersGiveNull() {
		Date rfc822 = DateParser.parse("Tue, 01 Dec 2026 10:00:00 GMT");
		// The offset form and the ISO form name the same instant as the first string, so all three
		// parse to equal dates.
		assertEquals(rfc822, DateParser.parse("Tue, 1 Dec 2026 11:00:00 +0100"));
		assertEquals(rfc822, DateParser.parse("2026-12-01T10:00:00Z"));
		assertNotNull(DateParser.parse("2026-12-01"));
		assertNotNull(DateParser.parse("2019"));
		assertNull(DateParser.parse("yesterday"));
		// Trailing text makes an otherwise valid date fail to parse.
		assertNull(DateParser.parse("2026-12-01 and more"));
	}

	@Test
	public void itunesDurationsAreSecondsOrClockTimes() {
		assertEquals(90, Playlist.PlaylistExpander.parseDuration("90"));
		assertEquals(90, Playlist.PlaylistExpander.parseDuration("1:30"));
		// Hours, minutes and seconds: 3600 + 60 + 30 = 3690.
		assertEquals(3690, Playlist.PlaylistExpander.parseDuration("01:01:30"));
		// Text that is neither a number nor a clock time gives 0 rather than an error.
		assertEquals(0, Playlist.PlaylistExpander.parseDuration("about an hour"));
	}
}
