package net.milenix.undo;

/**
 * An instance of this exception is thrown if the undo or redo action was attempted, which is based on the reporting
 * of undoable actions, some of which throw exceptions.
 */
public class UndoRedoException extends RuntimeException {

    /**
     * Carries checked failures out of undo and redo, which may only throw unchecked exceptions.
     */
    public UndoRedoException(Throwable cause) {
        super(cause);
    }

}
