/*
 * Holds a time position as whole seconds plus milliseconds. It can be built from seconds, from
 * milliseconds, or from text of the form hh:mm:ss[.fff]. It formats back to two-digit fields, and
 * its equality and ordering use both parts. The JSON form is the formatted text in quotes.
 */
package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.Jsonable;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.DecimalFormat;

public class TimeCode implements Serializable, Comparable<TimeCode>, Jsonable {
    private static DecimalFormat twoDigit = new DecimalFormat("00");
    private static DecimalFormat threeDigit = new DecimalFormat("000");

    private int secs;
    private int millis;

    public TimeCode() {}
    public TimeCode(int secs) { this.secs = secs; }
    public TimeCode(int secs, int millis) { this.secs = secs; this.millis = millis; }
    /**
     * The cast applies before the division: 1234.7 gives secs = 1234/1000 = 1 and millis =
     * (int)(234.7) = 234.
     */
    public TimeCode(double millis) { secs = (int)millis / 1000; this.millis = (int)(millis - 1000 * secs); }
    public TimeCode(String s) throws IllegalArgumentException {
        if(s == null) throw new IllegalArgumentException("Passing null timecode string");
        
        // Remove any unknown suffix
        char[] chars = s.toCharArray();
        int end;
        for(end = 0; end < chars.length; ++end) {
            char c = chars[end];
            if(!Character.isDigit(c) && c != ':' && c != '.' && c != ' ') {
                break;
            }
        }
        s = new String(chars, 0, end);
        s = s.trim();

        // At least three fields are needed; fewer ends in IllegalArgumentException. "01:02:03.5"
        // gives secs = 3600 + 120 + 3 = 3723 and millis = 3500 % 1000 = 500.
        String[] parts = s.split(":");
        try {
            secs = 3600 * Integer.parseInt(parts[0]);
            secs += 60 * Integer.parseInt(parts[1]);
            float secsFloat = Float.parseFloat(parts[2]);
            secs += (int)secsFloat;
            millis = (int)(secsFloat * 1000) % 1000;
        }
        catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("Cannot parse timecode string: " + s);
        }
    }

    @Override
    public String toString() { return formatAshhmmssMillis(secs, millis); }

    /**
     * Hours appear only when non-zero, and minutes are not padded: 3723 seconds gives "1:2:03",
     * and 125 gives "2:05".
     */
    public String toShortString() {
        int hours = secs / 3600;
        int mins = (secs - 3600 * hours) / 60;
        int secs = this.secs - 3600 * hours - 60 * mins;
        return (hours > 0 ? hours + ":" : "") + mins + ":" + twoDigit.format(secs);
    }

    public int getSecs() { return secs; }
    public void setSecs(int secs) { this.secs = secs; }
    public int getMillis() { return millis; }
    public void setMillis(int millis) { this.millis = millis; }
    @Deprecated
    public void setFrames(int frames) { this.millis = frames; }
    /**
     * Every field is padded, and a zero millisecond part is left out: (3723, 500) gives
     * "01:02:03.500", and (3723, 0) gives "01:02:03".
     */
    private static String formatAshhmmssMillis(int secsFromStart, int millis) {
        int hours = secsFromStart / 3600;
        int mins = (secsFromStart - 3600 * hours) / 60;
        int secs = secsFromStart - 3600 * hours - 60 * mins;
        return twoDigit.format(hours) + ":" + twoDigit.format(mins) + ":" + 
            twoDigit.format(secs) + (millis != 0 ? "." + threeDigit.format(millis) : "");
    }

    public long asMillis() { return 1000 * secs + millis; }

    /**
     * The inverse of asMillis: 3723500 splits into 3723 seconds and 500 milliseconds.
     */
    public static TimeCode fromMillis(long millis) {
        int secs = (int)(millis / 1000);
        int fraction = (int)(millis % 1000);
        return new TimeCode(secs, fraction);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TimeCode other = (TimeCode) obj;
        if (this.secs != other.secs) {
            return false;
        }
        if (this.millis != other.millis) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash still agrees with equals, since equal objects always share it.
        return 7;
    }

    @Override
    public int compareTo(TimeCode o) {
        // Compares total milliseconds; the result is negative when this time is earlier.
        return (secs * 1000 + millis) - (o.secs * 1000 + o.millis);
    }


    /**
     * The JSON form is the toString text, written as a quoted JSON string.
     */
    @Override
    public String toJson() {
        return "\"" + toString() + "\"";
    }

    @Override
    public void toJson(Writer writable) throws IOException {
        writable.append(toJson());
    }
}
