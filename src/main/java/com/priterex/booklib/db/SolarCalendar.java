package com.priterex.booklib.db;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The Persian (solar hijri) date of a day, by the 33-year leap cycle (exact for 1244-1634 AP). */
public class SolarCalendar {
    public int year, month, date;

    public SolarCalendar(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.clear();
        u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // days since 20 March 2024, which is 1403/01/01
        int n = (int) (u.getTimeInMillis() / 86400000L) - 19802;
        year = 1403;
        while (n < 0)
            n += YearLen(--year);
        while (n >= YearLen(year))
            n -= YearLen(year++);
        if (n < 186) {
            month = n / 31 + 1;
            date = n % 31 + 1;
        } else {
            month = (n - 186) / 30 + 7;
            date = (n - 186) % 30 + 1;
        }
    }

    private static int YearLen(int y) {
        return (25 * y + 11) % 33 < 8 ? 366 : 365;
    }
}
