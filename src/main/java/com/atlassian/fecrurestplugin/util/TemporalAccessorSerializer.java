/*
 * Picks an ISO formatter by asking the value which fields it supports, trying the most specific
 * shape first; a null value gives null.
 */
package com.atlassian.fecrurestplugin.util;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * Writes a date or time as ISO-8601 text, with the offset or zone where the value has one.
 */
public final class TemporalAccessorSerializer
{
    private TemporalAccessorSerializer()
    {
    }

    public static String serialize(TemporalAccessor value)
    {
        if (value == null)
        {
            return null;
        }
        ZoneId zone = value.query(TemporalQueries.zoneId());
        boolean hasDate = value.isSupported(ChronoField.EPOCH_DAY);
        boolean hasTime = value.isSupported(ChronoField.NANO_OF_DAY);
        // A region zone keeps its bracketed zone id; a zone that is only a ZoneOffset skips this
        // branch and prints with the offset alone.
        if (hasDate && hasTime && zone != null && !(zone instanceof ZoneOffset))
        {
            return DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value);
        }
        if (hasDate && hasTime && value.isSupported(ChronoField.OFFSET_SECONDS))
        {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
        }
        // An Instant has INSTANT_SECONDS but no EPOCH_DAY and prints in UTC with a Z; the date
        // check keeps values carrying a date out of this branch.
        if (value.isSupported(ChronoField.INSTANT_SECONDS) && !hasDate)
        {
            return DateTimeFormatter.ISO_INSTANT.format(value);
        }
        if (hasDate && hasTime)
        {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value);
        }
        if (hasDate)
        {
            return DateTimeFormatter.ISO_LOCAL_DATE.format(value);
        }
        // An OffsetTime has a time and offset but no date; a LocalTime reaches the last line,
        // where a value lacking time fields makes the formatter throw DateTimeException.
        if (hasTime && value.isSupported(ChronoField.OFFSET_SECONDS))
        {
            return DateTimeFormatter.ISO_OFFSET_TIME.format(value);
        }
        return DateTimeFormatter.ISO_LOCAL_TIME.format(value);
    }
}
