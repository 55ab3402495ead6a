package se.dradedex.util;

/**
 * Compare two version numbers.
 */
public class VersionNumber {
    private String version;

    /**
     * Create a version number.
     *
     * @param version version number
     */
    public VersionNumber(String version) {
        this.version = version;
    }

    /**
     * Get the original version string.
     *
     * @return version string
     */
    @Override
    public String toString() {
        return version;
    }

    /**
     * Number of dots (.) characters in the version string.
     *
     * @return number of dots
     */
    private int countDots() {
        char[] ca = version.toCharArray();
        int n = 0;
        for (char c : ca) {
            if (c == '.') {
                n++;
            }
        }
        return n;
    }

    /**
     * Normalize the version string with the same number of dots.  Pad
     * at end with ".0" if necessary.
     *
     * @return normalized version string
     */
    private String getNormalized() {
        String v = version.toLowerCase();
        int left = 3 - countDots();
        for (int i = 0; i < left; i++) {
            v += ".0";
        }
        return v;
    }

    /**
     * Compare this instance with another.
     *
     * @param other object to compare with
     *
     * @return &lt;0, 0 or &gt;0 if this instance is less than, equal
     * to, or greater than the specified object/variable
     */
    public int compareTo(VersionNumber other) {
        char[] c1 = getNormalized().toCharArray();
        char[] c2 = other.getNormalized().toCharArray();

        int diff = 0;
        int i = 0;
        int j = 0;
        // Digit runs compare by numeric value, so "1.10" is above "1.9". Any other characters
        // compare by char code, one pair at a time.
        while (i < c1.length && j < c2.length) {
            if (Character.isDigit(c1[i]) && Character.isDigit(c2[j])) {
                int startI = i;
                int startJ = j;
                while (i < c1.length && Character.isDigit(c1[i])) {
                    i++;
                }
                while (j < c2.length && Character.isDigit(c2[j])) {
                    j++;
                }
                long num1 = Long.parseLong(new String(c1, startI, i - startI));
                long num2 = Long.parseLong(new String(c2, startJ, j - startJ));
                // A number directly followed by a letter or other non-separator counts as one
                // less, so a pre-release like "1.0b1" sorts below "1.0": its 0 is taken as -1
                // against 0.
                if (i < c1.length && c1[i] != '.' && c1[i] != '_') {
                    num1--;
                }
                if (j < c2.length && c2[j] != '.' && c2[j] != '_') {
                    num2--;
                }
                if (num1 < num2) {
                    diff = -1;
                } else if (num1 > num2) {
                    diff = 1;
                }
                if (diff != 0) {
                    break;
                }
            } else {
                diff = c1[i] - c2[j];
                if (diff != 0) {
                    break;
                }
                i++;
                j++;
            }
        }
        // If every compared part is equal, the longer normalized string ranks higher.
        if (diff == 0) {
            diff = c1.length - c2.length;
        }

        return diff;
    }
}
