/*
 * Serializes java.util.Date for Gson as a string in the US-locale default date-time format, and
 * reads strings back by trying several formats in turn. The static factory gives a new instance
 * only when the requested raw type is exactly Date. read hands off to readDate, which consumes a
 * JSON null or reads a string and passes it to the synchronized parser. Writing and parsing both
 * lock the instance because they share the DateFormat fields.
 */
package com.google.b.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

public final class c_2 extends TypeAdapter<Date> {
  public static final TypeAdapterFactory a = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Returning null for any other type, Date subclasses included, lets Gson ask its other
      // factories.
      return type.getRawType() == Date.class ? (TypeAdapter<T>) new c_2() : null;
    }
  };

  private final DateFormat enUsFormat;
  private final DateFormat localFormat;

  public c_2() {
    // The fixed US locale makes written output the same on every device, whatever its default
    // locale.
    this.enUsFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
    // Uses the default locale as it stands when this instance is constructed.
    this.localFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT);
  }

  /**
   * Tries the device-locale format, then the US one, then the helper parser from position 0. Only
   * when all three fail is it rethrown as a JsonSyntaxException. Synchronized because the two
   * DateFormat fields are shared and DateFormat is not thread-safe.
   */
  private synchronized Date deserializeToDate(String s) {
    try {
      return localFormat.parse(s);
    }
    catch (ParseException ignored) {
    }
    try {
      return enUsFormat.parse(s);
    }
    catch (ParseException ignored) {
    }

    try {
      return ISO8601Utils.parse(s, new ParsePosition(0));
    } catch (ParseException e) {
      throw new JsonSyntaxException(s, e);
    }
  }

  public Date readDate(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      // The null token is consumed so the reader moves past it before null is returned.
      in.nextNull();
      return null;
    }

    String date = in.nextString();
    return deserializeToDate(date);
  }

  /**
   * Locks the same monitor as the parser, so the shared US formatter is never used by two threads
   * at once.
   */
  @Override public synchronized void write(JsonWriter out, Date value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    String dateFormatAsString = enUsFormat.format(value);
    out.value(dateFormatAsString);
  }

  @Override public Date read(JsonReader in) throws IOException {
    return readDate(in);
  }
}
