/*
 * Credential that carries a numeric state and passes empty strings to both superclass arguments.
 */
package net.milenix.security;

public class StateCredential extends Credential {

    private final double state;

    public StateCredential(double state) {
        super("", "");
        this.state = state;
    }

    public double getState() {
        return state;
    }
}
