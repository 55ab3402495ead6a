package se.dradedex.explorer.event;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import se.dradedex.explorer.MileNixObject;

/**
 * Sent when the objects of an explorer panel were added, removed or rearranged, so listeners can
 * save the new order of the folder.
 */
public class StructureEvent extends EventObject {

    private final List<MileNixObject> objects;
    private final String presentationName;

    public StructureEvent(Object source) {
        this(source, Collections.<MileNixObject>emptyList(), "");
    }

    /**
     * @param objects the objects that were moved
     * @param presentationName a name of the change that can be shown to the user, e.g. for undo
     */
    public StructureEvent(Object source, List<MileNixObject> objects, String presentationName) {
        super(source);
        this.objects = objects;
        this.presentationName = presentationName;
    }

    public List<MileNixObject> getObjects() {
        return objects;
    }

    public String getPresentationName() {
        return presentationName;
    }
}
