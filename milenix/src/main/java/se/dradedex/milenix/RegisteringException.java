/*
 * Checked exception that keeps a cause together with the AlbumObject it concerns; the no-argument
 * constructor leaves that object null.
 */
package se.dradedex.milenix;

public class RegisteringException extends Exception {
    private AlbumObject albumObject;

    public RegisteringException() {
    }

    public RegisteringException(AlbumObject ao, Throwable cause) {
        super(cause);
        albumObject = ao;
    }

    public AlbumObject getAlbumObject() {
        return albumObject;
    }
}
