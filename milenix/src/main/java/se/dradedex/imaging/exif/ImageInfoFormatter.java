/*
 * Turns raw EXIF tag values into display values by looking up a TagFormatter for each tag number
 * in a map filled by the constructor. Tags without a formatter pass through unchanged. Every
 * format overload narrows down to format(Directory, Object, int). The int-only and data-only forms
 * fetch the sub-IFD directory from the held Metadata, and the directory form reads the tag's value
 * itself. Most formatters are stateless statics. The date and 35 mm formatters are instance
 * members because they read this object's date format and metadata, so setDateFormat and
 * setMetadata change what later calls produce.
 */
package se.dradedex.imaging.exif;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import se.dradedex.milenix.Cameras;
import se.dradedex.util.FormattedDate;

public class ImageInfoFormatter implements Serializable
{
    /**
     * Prints the rational's float value with an "m" suffix and no rounding, e.g. 3/2 gives "1.5m".
     */
    protected static TagFormatter meterFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data)
        {
            Rational distance = (Rational) data;
            return distance.floatValue() + "m";
        }
    };

    /**
     * Rounds to one decimal by adding 0.05 and truncating to whole tenths, e.g. 2.96 becomes 3.01,
     * then 30 tenths, then 3.0; the int cast truncates toward zero.
     */
    protected static float roundOneDec(float f)
    {
        f = (float) ((double) f + 0.05);
        int i = (int) (f * 10);
        return (float) i / 10;
    }

    /**
     * Focal lengths are rounded to one decimal, e.g. 473/10 gives "47.3mm".
     */
    protected static TagFormatter millimeterFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data)
        {
            Rational distance = (Rational) data;
            return roundOneDec(distance.floatValue()) + "mm";
        }
    };

    /**
     * An instance member because it looks up the IFD0 directory of this object's metadata; with no
     * metadata set, ifd0 is null and no camera multiplier can be found.
     */
    protected TagFormatter millimeter35EqFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data) throws MetadataException
        {
            Directory ifd0 = (metadata != null) ? metadata.getDirectory(ExifIFD0Directory.class) : null;
            return format35mmEq(ifd0, exif, data);
        }
    };

    /**
     * The 35 mm equivalent focal length of an image, the camera make and model coming from its
     * IFD0 directory (which may be null) and the focal lengths from its sub-IFD directory.
     */
    public String format35mmEq(Directory ifd0, Directory exif) throws MetadataException
    {
        // Passes the stored 35 mm tag value along so it can serve as the fallback when the camera
        // has no known multiplier.
        return format35mmEq(ifd0, exif, exif.getObject(41989));
    }

    private static String format35mmEq(Directory ifd0, Directory exif, Object data) throws MetadataException
    {
        if (!exif.containsTag(37386)) // No focal length
            return "";

        Rational distance = exif.getRational(37386);

        Cameras cameras = Cameras.getInstance();
        // With no IFD0 directory, or no entry in Cameras for its two string tags, the multiplier
        // stays null.
        Double multiplier = (ifd0 == null) ? null : cameras.getFocalLengthMultiplier(ifd0.getString(271), ifd0.getString(272));
        if (multiplier != null)
        {
            // Example: a focal length of 50 with multiplier 1.6 gives 80.0, printed as "80.0mm".
            double eq = distance.floatValue() * multiplier.doubleValue();
            return roundOneDec((float) eq) + "mm";
        } else
        {
            // Without a multiplier, the stored 35 mm value is used only when it is an Integer,
            // e.g. 75 gives "75.0mm"; any other type, including null, leads to a null result.
            if (data instanceof java.lang.Integer)
                return roundOneDec(((Integer) data).intValue()) + "mm";
        }
        return null;
    }

    /**
     * Accepts either decimal text, parsed by the Float constructor (which throws
     * NumberFormatException on bad text), or a Rational; any other type fails the cast.
     */
    protected static TagFormatter floatFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data)
        {
            if (data instanceof String)
                return new Float((String) data);
            Rational r = (Rational) data;
            return new Float(r.floatValue());
        }
    };

    protected static TagFormatter commentFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data)
        {
            return "" + data;
        }
    };

    /**
     * Times below one second become 1/n, with n the integer quotient, e.g. 10/2500 becomes 1/250.
     * Times of one second or more become a whole number over one. A zero numerator or denominator
     * makes the integer division throw ArithmeticException, which format turns into "N/A".
     */
    protected static TagFormatter secondFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data)
        {
            Rational time = (Rational) data;
            Rational normalisedTime;
            if (time.getNumerator() < time.getDenominator())
            {
                normalisedTime = new Rational(1, time.getDenominator() / time.getNumerator());
            } else
            {
                normalisedTime = new Rational(time.getNumerator() / time.getDenominator(), 1);
            }
            // Only values under 0.3 s use the normalised fraction; longer ones print the plain
            // float, so 13/10 gives "1.3s" and its normalised value is discarded.
            if (time.floatValue() < 0.3f)
            {
                return normalisedTime.toString() + "s";
            } else
                return time.floatValue() + "s";
        }
    };

    private Metadata metadata;
    /**
     * Maps Integer tag numbers to TagFormatter instances; put replaces any earlier entry, so
     * callers can override the defaults set in the constructor.
     */
    private HashMap ruleMap = new HashMap();
    /**
     * Read each time a date is formatted, and null until setDateFormat is called.
     */
    private DateFormat dateFormat;

    protected TagFormatter dateFormatter = new TagFormatter()
    {
        public Object format(Directory exif, Object data)
        {
            // Falls back to the original text when none of the known patterns parses it.
            String dateString = data.toString();
            Date d = parseExifDate(dateString);
            if (d != null)
            {
                return new FormattedDate(d, dateFormat);
            } else
            {
                return dateString;
            }
        }
    };

    public ImageInfoFormatter()
    {
        this(null);
    }

    public ImageInfoFormatter(Metadata info)
    {
        metadata = info;

        put(36867, dateFormatter); // DateTimeOriginal
        put(36868, dateFormatter); // DateTimeDigitized
        put(37382, meterFormatter); // SubjectDistance
        put(37381, floatFormatter); // MaxApertureValue
        put(37378, floatFormatter); // ApertureValue
        put(33434, secondFormatter); // ExposureTime
        put(37377, floatFormatter); // ShutterSpeedValue
        put(37386, millimeterFormatter); // FocalLength
        put(41989, millimeter35EqFormatter); // FocalLengthIn35mmFilm
        put(33437, floatFormatter); // FNumber
        put(37510, commentFormatter); // UserComment
        // Each enumerated tag maps its listed codes to words and shows any other code as its
        // number; the data must be an Integer or the cast fails.
        put(37383, new TagFormatter() // MeteringMode
        {
            public Object format(Directory exif, Object data)
            {
                switch (((Integer) data).intValue())
                {
                case 2:
                    return "Center-weighted averaging";
                case 3:
                    return "Spot";
                case 5:
                    return "Evaluative";
                default:
                    return data.toString();
                }
            }
        });
        put(0xA217, new TagFormatter()
        {
            public Object format(Directory exif, Object data)
            {
                switch (((Integer) data).intValue())
                {
                case 0:
                    return "Undefined";
                case 1:
                    return "MonochromeArea";
                case 2:
                    return "OneChipColorArea";
                case 3:
                    return "TwoChipColorArea";
                case 4:
                    return "ThreeChipColorArea";
                case 5:
                    return "ColorSequentialArea";
                case 6:
                    return "MonochromeLinear";
                case 7:
                    return "ColorSequentialLinear";
                default:
                    return data.toString();
                }
            }
        });

        put(0xA20E, floatFormatter); // FocalPlane X resolution
        put(0xA20F, floatFormatter); // FocalPlane Y resolution

        put(0xA210, new TagFormatter()
        {
            public Object format(Directory exif, Object data)
            {
                switch (((Integer) data).intValue())
                {
                case 1:
                    return "Inch";
                case 2:
                    return "Meter";
                case 3:
                    return "Centimeter";
                case 4:
                    return "Millimeter";
                case 5:
                    return "Micrometer";
                default:
                    return data.toString();
                }
            }
        });
    }

    public void setDateFormat(DateFormat df)
    {
        dateFormat = df;
    }

    public DateFormat getDateFormat()
    {
        return dateFormat;
    }

    public void setMetadata(Metadata info)
    {
        metadata = info;
    }

    /**
     * Tries each pattern in order and returns the first successful parse, or null when none
     * succeeds. SimpleDateFormat.parse(String) needs only a leading part of the text to match.
     * Longer patterns therefore come before shorter ones with the same separators; otherwise a
     * date followed by a time would match the date-only pattern and lose its time.
     */
    public static Date parseExifDate(String exifDate)
    {
        String[] patterns = 
            { "yyyy:MM:dd HH:mm:ss", "yyyy:MM:dd HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yy HH:mm:ss",

                "dd-MM-yyyy",

                "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "dd.MM.yy HH:mm", "dd.MM.yyyy", "yyyyMMdd HHmmss", "yyyyMMdd HHmm", "MM/dd/yy hh:mm a", 
                "HH:mm:ss dd.MM.yyyy", "yyyy:MM:dd", "yyyy-MM-dd", "dd.MM.yy", "yyyyMMdd", "MM/dd/yy", };
        for (int i = 0; i < patterns.length; i++)
        {

            try
            {
                SimpleDateFormat parser = new SimpleDateFormat(patterns[i]);
                return parser.parse(exifDate);
            } catch (ParseException ex)
            {
                continue;
            }
        }
        return null;
    }

    public void put(int tagType, TagFormatter tf)
    {
        ruleMap.put(new Integer(tagType), tf);
    }

    /**
     * Needs metadata set through the constructor or setMetadata; while it is null, the
     * getDirectory call throws NullPointerException.
     */
    public Object format(Object data, int tagType) throws MetadataException
    {
        return format(metadata.getDirectory(ExifSubIFDDirectory.class), data, tagType);
    }

    public Object format(Directory exif, Object data, int tagType) throws MetadataException
    {
        try
        {
            // Null data yields an empty string, except for tag 0xA405. Its null goes on to its
            // formatter, or comes back as null when no formatter is registered for it.
            if (data == null && tagType != 0xA405)
                return "";
            TagFormatter tf = (TagFormatter) ruleMap.get(new Integer(tagType));
            if (tf == null)
                return data;
            return tf.format(exif, data);
        } catch (ArithmeticException ex)
        {
            // Division by zero inside a formatter, as in secondFormatter, is shown as "N/A"; any
            // other exception, such as a failed cast, propagates.
            return "N/A";
        }
    }

    public Object format(int tagType) throws MetadataException
    {
        return format(metadata.getDirectory(ExifSubIFDDirectory.class), tagType);
    }

    /**
     * Reads the tag's value from the given directory; an absent tag gives null data and therefore
     * an empty string.
     */
    public Object format(Directory dir, int tagType) throws MetadataException
    {
        Object data = dir.getObject(tagType);
        return format(dir, data, tagType);
    }

    public static void main(String[] args) throws Exception
    {
    }
}
