/*
 * Turns an ISO-like timestamp into a short French relative label by parsing it against a list of
 * patterns as UTC and bucketing the elapsed seconds. Null, empty or unparseable input gives an
 * empty string.
 */
package com.privelor.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formate une date ISO en texte court et naturel (style messagerie). */
public final class TimeAgo {
    private TimeAgo() {}

    public static String format(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        Date d = parse(iso);
        if (d == null) return "";
        long diff = (System.currentTimeMillis() - d.getTime()) / 1000L;   // secondes
        // Future times are clamped to 0 and read as "just now".
        if (diff < 0) diff = 0;

        // Buckets use integer division: 7200 s gives "2 h", 10 days "1 sem", and 45 days "1 mois";
        // a month is a fixed 30 days.
        if (diff < 60)                return "à l'instant";
        if (diff < 3600)              return (diff / 60) + " min";
        if (diff < 86400)             return (diff / 3600) + " h";
        if (diff < 7 * 86400)         return (diff / 86400) + " j";
        if (diff < 30 * 86400)        return (diff / (7 * 86400)) + " sem";
        return (diff / (30 * 86400)) + " mois";
    }

    /**
     * Patterns are tried in order and the first success wins; since SimpleDateFormat.parse accepts
     * a matching prefix, the order matters. Patterns without a zone are read as UTC.
     */
    private static Date parse(String iso) {
        // On essaie plusieurs formats (avec/sans millisecondes / Z / offset)
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String p : patterns) {
            try {
                // A new formatter for each attempt means no formatter state is shared between
                // calls.
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(iso);
            } catch (ParseException ignored) {}
        }
        return null;
    }
}
