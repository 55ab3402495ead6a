package se.dradedex.tags;

import java.io.File;

import se.dradedex.util.ContextualException;

/**
 * Thrown when a document holds a malformed element, or when a template element cannot be
 * processed. The optional section is the part of the document where the error was found, so the
 * file, line and column of the error can be shown.
 */
public class ElementException extends Exception implements ContextualException {

    private Section section;

    public ElementException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param section the part of the document the error concerns, may be null
     */
    public ElementException(String message, Section section) {
        super(message);
        this.section = section;
    }

    public Section getSection() {
        return section;
    }

    @Override
    public File getFile() {
        return section != null ? section.getSourceFile() : null;
    }

    /**
     * The line of the start of the section, counted from 1, or -1 without a section.
     */
    @Override
    public int getLineNumber() {
        return section != null ? section.getSourceLineNumber(0) : -1;
    }

    /**
     * The column of the start of the section, counted from 1, or -1 without a section.
     */
    @Override
    public int getColumnNumber() {
        return section != null ? section.getSourceColumn(0) : -1;
    }
}
