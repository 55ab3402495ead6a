package se.dradedex.milenix;

/**
 * For determining the links between pages (albums).
 */
public enum DirectoryChaining {
    /**
     * Every album only references its own direct subalbums.
     */
    NO_CHAINING("noChaining"),
    /**
     * Every album chains siblings within the same immediate parent.
     */
    SIBLINGS("siblings"),
    /**
     * Every album chains all siblings in any subtree.
     */
    FULL_TREE("fullTree");
    
    private String key;
    DirectoryChaining(String key) {
        this.key = key;
    }
    /**
     * The display text is localized from the key, for example "directoryChaining.siblings".
     */
    public String toString() {
        return Msg.get("directoryChaining." + key);
    }
}
