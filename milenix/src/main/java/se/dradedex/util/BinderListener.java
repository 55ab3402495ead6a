package se.dradedex.util;

/**
 * Receives the binder's notifications around reading and writing its model.
 */
public interface BinderListener {

    /**
     * Called by the binder after it has read the model. This means that when a
     * property change is received, we MUST update the UI.
     */
    void modelRead();

    /**
     * Called by the binder before changing the value of the model. When this
     * method is called, the binder expects the UI to be fully and completely
     * updated and ready to be committed to the data model.
     */
    void writeModel();
}
