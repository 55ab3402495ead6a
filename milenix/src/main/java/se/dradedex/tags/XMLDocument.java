package se.dradedex.tags;

/**
 * An XML document with a single root element, written out by <CODE>toString()</CODE> with an
 * XML declaration first.
 *
 */
public class XMLDocument {

    private final Element root;

    public XMLDocument(Element root) {
        this.root = root;
    }

    @Override
    public String toString() {
        return "<?xml version=\"1.0\"?>\n" + root + "\n";
    }
}
