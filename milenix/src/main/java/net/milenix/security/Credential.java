package net.milenix.security;

/**
 * A credential: a user name and a password.
 */
public class Credential {

    private final String userName;
    private final String password;

    public Credential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
