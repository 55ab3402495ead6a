/*
 * EditListener with one extra callback, saveState.
 */
package se.dradedex.milenix;

public interface EditListener2 extends EditListener {
    void saveState();
}
