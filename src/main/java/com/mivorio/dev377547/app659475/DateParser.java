package com.mivorio.dev377547.app659475;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates podcast feeds write: RFC 822 (RSS pubDate, with or without the day name and the
 * seconds, with a two- or four-digit year) and ISO 8601 (Atom and dc:date). The day name is
 * optional in RFC 822, so it is skipped, whether or not it matches the date. Returns null for text
 * it cannot read.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
        "d MMM yy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            // A new format each time: SimpleDateFormat is not thread-safe and feeds are read on
            // worker threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if ((date != null) && (position.getIndex() == trimmed.length())) {
                return date;
            }
        }
        return null;
    }
}
