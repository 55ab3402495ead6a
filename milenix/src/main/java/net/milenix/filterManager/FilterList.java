package net.milenix.filterManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Holds the applied filters and an undo position: filters at index position or above are undone
 * but kept so they can be redone.
 */
public class FilterList implements Serializable {

    private static final long serialVersionUID = 779419071601057783L;
    public static final int VERSION_NUMBER = 1;
    
    // The position is the number of filters
    // currently rendered, from 0 to the
    // number of filters in the list.
    int position = 0;
    
    // E.g. if position == 1, the filters
    // after (including) index 1 are
    // not rendered.
    Vector<MileNixImageFilter> filters;
    /**
     * Stays 0 unless set; FilterManager only sets VERSION_NUMBER on a list it creates itself.
     */
    int versionNumber = 0;
    
    public FilterList() {
        filters = new Vector<MileNixImageFilter>();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Vector<MileNixImageFilter> getFilters() {
        return filters;
    }

    public void setFilters(Vector<MileNixImageFilter> filters) {
        this.filters = filters;
    }
    
    public void disposeAll() {
        for (int i = 0; i < filters.size(); i++) {
            (filters.get(i)).dispose();
        }
    }
    
    public void dropUndone() {
        for (int i = filters.size() - 1; i >= position; i--) {
            filters.remove(i);
        }
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
    
    // Produces a deep copy of a FilterList object by writing it
    // out with XML encoding and reading it back in.
    public static FilterList clone(FilterList fl) {
        // A null list is returned as null instead of being encoded.
        if (fl == null) {
            return null;
        }
        
        // The copy is deep only through bean properties (position, filters, versionNumber), so
        // each filter must itself be encodable by XMLEncoder.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
        e.writeObject(fl);
        // Closing flushes the buffered XML into bos; reading bos before this would get incomplete
        // data.
        e.close();
        XMLDecoder d = new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
        fl = (FilterList)d.readObject();
        d.close();
        
        return fl;
    }
    
}
