package com.google.b.b.a;

import com.google.b.d.a_2;
import com.google.b.d.b_2;
import com.google.b.e;
import com.google.b.r;
import com.google.b.t;
import com.google.b.u;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

public final class c_2 extends t {
  public static final u a = new u() {
    @Override public <T> t<T> a(e gson, com.google.b.c.a_2<T> type) {
      return type.a() == Date.class ? (t<T>) new c_2() : null;
    }
  };

  private final DateFormat b;
  private final DateFormat c;

  public c_2() {
    this.b = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
    this.c = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT);
  }

  /**
   * Tries the device-locale format, then the US one, then the helper parser from position 0. Only
   * when all three fail is the text rethrown as r with the cause. Synchronized because the two
   * DateFormat fields are shared and DateFormat is not thread-safe.
   */
  private synchronized Date b(String s) {
    try {
      return c.parse(s);
    }
    catch (ParseException ignored) {
    }
    try {
      return b.parse(s);
    }
    catch (ParseException ignored) {
    }

    try {
      return com.google.b.b.a.a.a_2.a(s, new ParsePosition(0));
    } catch (ParseException e) {
      throw new r(s, e);
    }
  }

  public Date a(a_2 in) {
    // A NULL token yields a null Date instead of being parsed.
    if (in.f() == b_2.NULL) {
      in.j();
      return null;
    }

    String date = in.h();
    return b(date);
  }

  @Override public void a(com.google.b.d.c_2 out, Object value) throws IOException {
    a(out, (Date) value);
  }

  public synchronized void a(com.google.b.d.c_2 out, Date value) throws IOException {
    if (value == null) {
      out.f();
      return;
    }

    // Output always uses the US-locale format, so written text does not depend on the device
    // locale.
    String dateFormatAsString = b.format(value);
    out.b(dateFormatAsString);
  }

  @Override public Object b(a_2 in) {
    return a(in);
  }
}
