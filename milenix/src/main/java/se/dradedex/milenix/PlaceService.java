/*
 * Turns GPS coordinates into place names through a remote lookup service, with a memory map kept
 * in step with a tab-separated cache file in the config directory. Coordinates are rounded to
 * three decimals to form cache keys. Failed lookups are cached as null entries so they are not
 * repeated. New results trigger a delayed save, so a burst of cache misses leads to a single file
 * write.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import us.monoid.web.RobustResty;
import us.monoid.web.XMLResource;

import se.dradedex.util.DigestUtil;

/**
 * Looks up place names for GPS locations, caching the results on disk
 *
 */
public class PlaceService {

    private static PlaceService theInstance;
    private final static String DB_NAME = "places-cache.txt";
    /**
     * Using US symbols forces a '.' decimal separator, so keys and cache lines stay the same
     * whatever the default locale is.
     */
    private final DecimalFormat threeDec = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
    private static final String SALT = "YOUR_SALT";

    /**
     * A key mapped to null means the lookup was made and found nothing; a key that is absent has
     * never been looked up.
     */
    private Map<String, Place> db = new HashMap<String, Place>();

    private final RobustResty resty = new RobustResty();
    /**
     * The save that is waiting to run, kept so a newer request can cancel it.
     */
    private ScheduledFuture delayedSave;

    /**
     * A missing or unreadable cache file, as on first run, leaves an empty cache, because load
     * replaces db before it opens the file.
     */
    public PlaceService() {
        try {
            load();
        } catch (IOException ex) {
        }
    }

    /**
     * Each line holds a key, then name, region and ISO country code, separated by tabs. A line
     * with fewer than four fields is read back as a cached failure.
     */
    public void load() throws IOException {
        db = new HashMap<String, Place>();
        File f = new File(MiniConfig.getMiniConfig().configDir, DB_NAME);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] tokens = line.split("\t");
                if (tokens.length >= 4) {
                    db.put(tokens[0], new Place(tokens[1], "null".equals(tokens[2]) ? null : tokens[2], tokens[3]));
                } else {
                    db.put(tokens[0], null);
                }

            }
        }
    }

    /**
     * Cancels any save still waiting and schedules a new one a second later, so repeated misses
     * within that second lead to one write.
     */
    private void scheduleSave() {
        if (delayedSave != null) {
            delayedSave.cancel(false);
        }
        delayedSave = MileNixUtilities.schedule(() -> {
            try {
                save();
            } catch (IOException ex) {
                Logger.getLogger(PlaceService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }, 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes failed entries as a bare key, which load reads back as null, so cached failures
     * survive a restart.
     */
    private synchronized void save() throws IOException {
        File f = new File(MiniConfig.getMiniConfig().configDir, DB_NAME);
        try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
            for (Map.Entry<String, Place> e : db.entrySet()) {
                if (e.getValue() != null) {
                    out.println(e.getKey() + "\t" + e.getValue().name + "\t" + e.getValue().region + "\t" + e.getValue().iso2Country);
                } else {
                    out.println(e.getKey());
                }
            }
        }
    }

    /**
     * Rounds both coordinates to at most three decimals, so nearby points share an entry:
     * "59.33459,18.06324" becomes "59.335,18.063", and 12.5 stays "12.5" because "0.###" drops
     * trailing zeros.
     */
    private String toKey(String gpsLocation) {
        String[] tokens = gpsLocation.split(",");
        double lat = Double.parseDouble(tokens[0]);
        double lng = Double.parseDouble(tokens[1]);
        return threeDec.format(lat) + "," + threeDec.format(lng);
    }

    /**
     * Returns null when the object has no GPS location, or when the lookup fails with an
     * IOException, which is logged at FINE.
     */
    public Place getPlace(AlbumObject ao) {
        try {
            String loc = ao.getGpsLocation();
            if (loc == null) {
                return null;
            }
            return getPlace(loc);
        } catch (IOException ex) {
            Logger.getLogger(PlaceService.class.getName()).log(Level.FINE, null, ex);
        }
        return null;
    }

    public synchronized Place getPlace(String gpsLocation) throws IOException {
        String key = toKey(gpsLocation);
        Place loc = db.get(key);
        // The containsKey check stops a cached null from being fetched again.
        if (loc == null && !db.containsKey(key)) {
            if (MileNix.logger.isLoggable(Level.FINE)) {
                System.out.println("Place service: Cache miss looking up " + key + ". Cache size: " + db.size());
            }
            try {
                loc = lookupLocation(key);
                db.put(key, loc);
            } catch (PlaceException ex) {
                db.put(key, null);
            }
            scheduleSave();
        }
        return loc;
    }

    /**
     * Creates the shared instance lazily, and with it loads the cache file, on first use;
     * synchronized so only one instance is ever created.
     */
    public synchronized static PlaceService getInstance() {
        if (theInstance == null) {
            theInstance = new PlaceService();
        }
        return theInstance;
    }

    /**
     * Takes "lat,lng" text; getPlace passes its rounded key here, so the query uses the same
     * three-decimal coordinates that name the cache entry.
     */
    public Place lookupLocation(String gpsLocation) throws IOException, PlaceException {
        String[] tokens = gpsLocation.split(",");
        double lat = Double.parseDouble(tokens[0]);
        double lng = Double.parseDouble(tokens[1]);
        return lookupLocation(lat, lng);
    }

    public Place lookupLocation(double lat, double lng) throws IOException, PlaceException {
        // The request carries the coordinates and an MD5 digest of the salt, latitude, longitude
        // and salt concatenated in that order.
        XMLResource xmlRes = resty.xml(MileNixSite.getInstance().getPlacesUrl() + "?lat=" + lat + "&lng=" + lng + "&username=YOUR_USERNAME&style=full&hash=" + DigestUtil.md5(SALT + lat + lng + SALT));
        try {
            String message = xmlRes.get("//status/@message", String.class);
            // A non-empty status message means the service reported an error, which is thrown as a
            // PlaceException.
            if (message.length() > 0) {
                throw new PlaceException(message);
            }
            String name = xmlRes.get("//name", String.class);
            String cc = xmlRes.get("//countryCode", String.class);
            String region = xmlRes.get("//region", String.class);
            return new Place(name, region, cc);
        } catch (PlaceException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * A resolved place; name and country code are required, region may be null.
     */
    public static class Place implements Serializable, Comparable<Place> {

        public String name;
        public String region;
        public String iso2Country;

        public Place(String name, String region, String country) {
            if (isEmpty(name) || isEmpty(country)) {
                throw new IllegalArgumentException("Illegal arguments to Location: '" + name + "' and '" + country + "'");
            }
            this.name = name;
            this.region = region;
            this.iso2Country = country;
        }

        /**
         * Gives "country - region - name", or "country - name" with no region, for example "SE -
         * Uppsala - Knivsta", and compareTo uses it so places sort by country, then region, then
         * name.
         */
        public String getName() {
            return iso2Country + " - " + (region != null ? region + " - " : "") + name;
        }

        @Override
        public String toString() {
            return name + ", " + (region != null ? region + ", " : "") + iso2Country;
        }

        private boolean isEmpty(String s) {
            return (s == null || s.length() == 0);
        }

        @Override
        public int compareTo(Place o) {
            return getName().compareTo(o.getName());
        }

    }

    public static class PlaceException extends Exception {

        public PlaceException(String message) {
            super(message);
        }

    }

}
