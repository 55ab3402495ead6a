/*
 * Checked exception for filesystem errors that carries a numeric code, either taken from the
 * underlying library's error or passed explicitly; the code stays 0 for the message-only
 * constructors.
 */
package net.milenix.remotefs;

import com.jcraft.jsch.SftpException;

import it.sauronsoftware.ftp4j.FTPException;

public class RemoteFSException extends Exception {

    private int code;

    public RemoteFSException() {
    }

    public RemoteFSException(String message) {
        super(message);
    }

    public RemoteFSException(FTPException ex) {
        super(ex);
        // The code comes from the ftp4j reply code here, from getReplyCode for the other FTP
        // exception below, and from the id field for SFTP.
        code = ex.getCode();
    }

    /**
     * Create a RemoteFSException from an {@link com.enterprisedt.net.ftp.FTPException}
     *
     * @param ex the {@link com.enterprisedt.net.ftp.FTPException} to handle
     */
    public RemoteFSException(com.enterprisedt.net.ftp.FTPException ex) {
        super(ex);
        code = ex.getReplyCode();
    }

    public RemoteFSException(SftpException ex) {
        super(ex);
        code = ex.id;
    }

    /**
     * For any other cause (a listing ParseException, an IllegalStateException, ...); the code
     * stays 0.
     */
    public RemoteFSException(Throwable cause) {
        super(cause);
    }

    public RemoteFSException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteFSException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
