/*
 * Checks how a Gson built only with the c_2.a factory reads and writes Date. Both tests share one
 * Gson instance, which has no other adapters registered.
 */
package com.google.b.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class c_2Test {
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(c_2.a).create();

    @Test
    public void readsIsoUsAndNullAndRejectsText() {
        // ISO-8601 text ending in Z reads as UTC, so this instant is 0 ms.
        assertEquals(0L, gson.fromJson("\"1970-01-01T00:00:00Z\"", Date.class).getTime());
        Date now = new Date(1700000000000L);
        String us = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).format(now);
        // The US DEFAULT style keeps no milliseconds, so the round trip is compared in whole
        // seconds.
        assertEquals(now.getTime() / 1000, gson.fromJson("\"" + us + "\"", Date.class).getTime() / 1000);
        // JSON null gives a null Date instead of an exception.
        assertNull(gson.fromJson("null", Date.class));
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"no date\"", Date.class));
    }

    @Test
    public void writesUsFormatAndNull() {
        Date date = new Date(86400000L * 365);
        String us = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).format(date);
        // The expected text is built with the US locale, so the written form must follow that
        // locale's DEFAULT style, not the machine's.
        assertEquals("\"" + us + "\"", gson.toJson(date, Date.class));
        assertEquals("null", gson.toJson(null, Date.class));
    }
}
