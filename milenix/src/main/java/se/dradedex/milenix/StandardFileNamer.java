/*
 * Names an album object's file after its own name. Each character from the configured illegal set,
 * or a tab, newline or carriage return, is replaced by the replacement character, which is '_'
 * unless changed.
 */
package se.dradedex.milenix;

/**
 * Standard filenamer. Will create a web safe name of supplied name.
 */
public class StandardFileNamer implements FileNamer {

    /**
     * Read from the config once, when the namer is built; the three control characters are always
     * added.
     */
    private String illegalCharacters = Config.getConfig().getIllegalCharacters() + "\t\n\r";
    private char replacementCharacter = '_';

    @Override
    public String createName(AlbumObject ao, FileNamerContext context) {
        return makeWebSafe(ao.getName());
    }

    protected String makeWebSafe(String name) {
        char[] nameArray = name.toCharArray();
        for (int i = 0; i < nameArray.length; i++) {
            if (illegalCharacters.indexOf(nameArray[i]) != -1) {
                nameArray[i] = replacementCharacter;
            }
        }
        return new String(nameArray);
    }

    /**
     * @return the replacementCharacter
     */
    public char getReplacementCharacter() {
        return replacementCharacter;
    }

    /**
     * @param replacementCharacter the replacementCharacter to set
     */
    public void setReplacementCharacter(char replacementCharacter) {
        this.replacementCharacter = replacementCharacter;
    }
}
