/*
 * A JavaFX string converter for LocalDate using a day, month-name and year pattern. It also has a
 * helper that turns epoch milliseconds into a local date-time in the system time zone.
 */
package com.oe.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.util.StringConverter;

public class LocalDateConverter extends StringConverter<LocalDate> {
    /**
     * No locale is given, so month abbreviations follow the default locale for both formatting and
     * parsing.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy");

    public static LocalDateTime getLocalDateTimeFromLong(long epochMilli) {
        return LocalDateTime.from(Instant.ofEpochMilli(epochMilli).atZone(ZoneId.systemDefault()));
    }

    @Override
    public String toString(LocalDate object) {
        if(object == null) return "";
        try {
            return object.format(formatter);
        } catch(Exception ex) {
            return "";
        }
    }

    @Override
    public LocalDate fromString(String string) {
        try {
            return LocalDate.from(formatter.parse(string));
        } catch(Exception ex) {
            // Null or unparseable text yields today's date, never null or an exception.
            return LocalDate.now();
        }
    }
}
