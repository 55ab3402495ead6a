/*
 * Checked exception whose message is the given error code.
 */
package se.dradedex.milenix;

public class AuthenticationException extends Exception{

    public AuthenticationException(String errorCode){
        super(errorCode);
    }

}
