/*
 * Wraps a date cell value for a grid so it can be shown, edited in place and sorted. create
 * accepts a Timestamp, Date, millisecond Long, formatted String or existing wrapper, and keeps a
 * Date without copying it. toString and setDateByModifiedString share the default-locale
 * short-date, medium-time format, so displayed text can be edited and parsed back.
 */
package DataGrid;

import Def.Def;
import Log.Log;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GridTableDate implements Comparable<Object> {

    private Date date = null;

    /**
     * Timestamp is tested first because it is also a Date, and it is copied into a plain Date. Any
     * other type, and null, gives null.
     */
    public static GridTableDate create(Object o) {
        if(o instanceof Timestamp)
            return  new GridTableDate(new Date(((Timestamp)o).getTime()));
        if(o instanceof java.util.Date)
            return  new GridTableDate((java.util.Date)o);
        if(o instanceof Long)
            return  new GridTableDate((Long)o);
        if(o instanceof String)
            return  new GridTableDate((String)o);
        if(o instanceof GridTableDate)
            return  (GridTableDate)o;
        return null;
    }

    public static Date getDate(Object o) {
        return create(o).getDateObject();
    }


    public GridTableDate(Date date) {
        this.date = date;
    }

    /**
     * Expects text such as "yyyy-MM-dd HH:mm:ss". If parsing fails, the error is logged and date
     * stays null: the cell shows empty and sorts first.
     */
    public GridTableDate(String date) {
        SimpleDateFormat f = new SimpleDateFormat(Def.DT_DATETIME_FORMAT);
        try {
            this.date = f.parse(date);
        } catch (ParseException e) {
            Log.error("Invalid date format in SQLite database: "+date+" expected: "+f.format(new Date()));
        }
    }

    public GridTableDate(long ms){
        date = new Date(ms);
    }

    public Date getDateObject(){
        return date;
    }

    public String toString(){
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return date == null ? "" : f.format(date);
    }

    public void setDateByModifiedString(String d) throws ParseException {
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        f.parse(d);

        // Sets the time on the held Date instead of replacing it, so anything else holding that
        // Date sees the edit; text that does not match has already thrown at parse.
        this.date.setTime(f.getCalendar().getTimeInMillis());
    }

    @Override
    public int compareTo(Object o) {
        if(o instanceof GridTableDate){
            Date other = ((GridTableDate)o).date;
            // A null date sorts before any real date, and two null dates compare equal.
            if (date == null || other == null) return date == other ? 0 : (date == null ? -1 : 1);
            return date.compareTo(other);
        }
        return 0;
    }

}
