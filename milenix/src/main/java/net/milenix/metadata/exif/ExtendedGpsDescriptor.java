/*
 * Turns EXIF and XMP GPS coordinates into signed decimal degrees. The EXIF path reads degree,
 * minute and second rationals from the GPS directory and joins latitude and longitude into one
 * "lat,long" string. The XMP path parses coordinate strings token by token and writes a location
 * plus degree-minute-second strings into a caller's variable map. South and west references negate
 * the value in both paths.
 */
package net.milenix.metadata.exif;

import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.GpsDescriptor;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import se.dradedex.milenix.XmpManager;

public class ExtendedGpsDescriptor extends GpsDescriptor {

	public ExtendedGpsDescriptor(GpsDirectory directory) {
		super(directory);
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		decimalFormat.setMaximumFractionDigits(5);
	}
	
	/**
	 * Locale.US fixes '.' as the decimal separator, so the ',' joining latitude and longitude
	 * stays unambiguous whatever the default locale.
	 */
	private static DecimalFormatSymbols usDecimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
	/**
	 * Pattern "0.00" keeps at least two fraction digits, and the constructor raises the maximum to
	 * five, so 59.5 prints as "59.50" and 59.3300004 as "59.33".
	 */
	private final DecimalFormat decimalFormat = new DecimalFormat("0.00", usDecimalFormatSymbols);
	
	 /**
     * Returns a description of a the GPS latitude or longitude value.
     *
     * @param tagType The tag [LONGITUDE | LATITUDE]
     * @param refTag  The tag [LATITUDE_REF | LONGITUDE_REF]
     * @return A Description of the GPS latitude or longitude value
     * @throws MetadataException
     */
    private String getGpsLocationDescription(final int tagType, final int refTag) throws MetadataException
    {
        final Rational[] r = _directory.getRationalArray(tagType);
        final Rational degs = r[0];
        final Rational mins = r[1];
        final Rational secs = r[2];

        // Expects degrees, minutes and seconds in that order: 59/1, 19/1, 48/1 gives 59 + 19/60 +
        // 48/3600 = 59.33, and a reference of "S" turns it into -59.33.
        double loc = degs.doubleValue() + (mins.doubleValue() / 60) + (secs.doubleValue() / 3600);

        final String ref = _directory.getString(refTag);
        if ("W".equals(ref) || "S".equals(ref)) {
        	loc = -loc;
        }
        return decimalFormat.format(loc);
    }
	
    /**
     * Returns the GPS longitude/latitude in default format
     *
     * @return GPS longitude/latitude in default format
     * @throws MetadataException
     */
    public String getGpsLocationDescription() throws MetadataException
    {
        // All four tags must be present; if any one is missing the result is null rather than half
        // a description.
        if (!(_directory.containsTag(GpsDirectory.TAG_LATITUDE) && _directory.containsTag(GpsDirectory.TAG_LONGITUDE_REF) &&
                _directory.containsTag(GpsDirectory.TAG_LONGITUDE) && _directory.containsTag(GpsDirectory.TAG_LATITUDE_REF)))
            return null;

        return getGpsLocationDescription(GpsDirectory.TAG_LATITUDE, GpsDirectory.TAG_LATITUDE_REF) + "," + getGpsLocationDescription(GpsDirectory.TAG_LONGITUDE, GpsDirectory.TAG_LONGITUDE_REF);
    }
    
    
    /**
     * Collects runs of digits, '.' and '-'; every other character only ends a run, so "59,19.8N"
     * gives ["59", "19.8"].
     */
    private static String[] numberSplit(String s) {
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c) || c == '.' || c == '-') {
                token.append(c);
            } else {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token = new StringBuilder();
                }
            }
        }
        if (token.length() > 0)
            tokens.add(token.toString());
        return tokens.toArray(new String[tokens.size()]);
    }
	
	public static double formatDouble(String coord) {
        String[] tokens = numberSplit(coord);
        double loc = 0d;
        // One token is read as decimal degrees; otherwise the first token is whole degrees plus
        // minutes over 60, so "59,19.8N" gives 59 + 19.8/60 = 59.33.
        if (tokens.length == 1)
            loc = Double.parseDouble(tokens[0]);
        else
            loc = Integer.parseInt(tokens[0]) + Double.parseDouble(tokens[1]) / 60d;
        // A third token adds seconds: "18,4,30E" gives 18 + 4/60 + 30/3600 = 18.075.
        if (tokens.length == 3)
            loc = loc + Double.parseDouble(tokens[2]) / 3600d;

        // The hemisphere comes from the last character of the original string, not from the
        // tokens.
        final char rel = coord.charAt(coord.length() - 1);
        if (rel == 'S' || rel == 'W') {
            loc = -loc;
        }
        return loc;
    }
	
	public static void addGpsVariables(XmpDirectory dir, Map<String, Object> variables) {
		Map<String, String> props = dir.getXmpProperties();
		String gpsLat = props.get("exif:GPSLatitude");
		String gpsLong = props.get("exif:GPSLongitude");
		// The three entries are written together, so the map never gets values for only one axis.
		if (gpsLat != null && gpsLong != null) {
			double dLat = formatDouble(gpsLat);
			double dLong = formatDouble(gpsLong);
			variables.put("gpsLocation", XmpManager.toGpsLocation(dLat, dLong));
			variables.put("gpsLatitude", GeoLocation.decimalToDegreesMinutesSecondsString(dLat));
			variables.put("gpsLongitude", GeoLocation.decimalToDegreesMinutesSecondsString(dLong));
		}
	}

}
