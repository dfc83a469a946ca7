package jp.belletro.ramendays.api;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes dates as ISO-8601 strings in UTC with milliseconds, for example
 * "2024-05-01T12:34:56.789Z". On reading, the same form without milliseconds
 * ("2024-05-01T12:34:56Z") is accepted too. JSON null maps to null.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public DateTypeAdapter() {
    }

    // SimpleDateFormat is not thread-safe, so each call makes its own.
    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return formatter(FORMAT).format(date);
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(format(value));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return formatter(FORMAT).parse(text);
        } catch (ParseException e) {
            try {
                return formatter(FORMAT_NO_MILLIS).parse(text);
            } catch (ParseException e2) {
                throw new JsonParseException("Unparseable date: " + text, e2);
            }
        }
    }
}
