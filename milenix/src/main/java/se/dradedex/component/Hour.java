package se.dradedex.component;

public class Hour {
    private final int hour;
    
    public Hour(int hour) {
        // Stored modulo 12, so 12 and 0 both become 0 and 13 becomes 1. Negative input keeps its
        // sign; for example -1 stays -1.
        this.hour = hour % 12;
    }
    
    /**
     * Returns the hour in the 12-hour format, with 12 instead of 0.
     * 
     * @return the hour (between 1 and 12).
     */
    public int value() {
        return hour != 0 ? hour : 12;
    }
    
    /**
     * Returns the hour opposite to this hour, e.g. the opposite to 12 or 0 is 6.
     * The opposite to 6 is 12 .
     * 
     * @return the hour in 12-hour format
     */
    public Hour getOpposite() {
        // Adding 6 and reducing modulo 12 in the constructor gives, for example, 9 -> 3 and 0 ->
        // 6.
        return new Hour(hour+6);
    }
    
    /**
     * Converts the hour to String.
     * 
     * @return hour, from 1 to 12
     */
    public String toString() {
        return "" + value();
    }
}
