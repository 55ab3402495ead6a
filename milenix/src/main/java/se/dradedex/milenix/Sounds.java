/*
 * Plays named sound files from the "sounds" resource folder next to the Frog class through JavaFX
 * AudioClip; the constants give the bundled file names.
 */
package se.dradedex.milenix;

import java.net.URISyntaxException;

import javafx.scene.media.AudioClip;

public class Sounds {

    public static final String BLOW = "Blow.aiff";
    public static final String PING = "Ping.aiff";
    public static final String FUNK = "Funk.aiff";
    public static final String CLICK = "Frog.aiff";
    public static final String SOSUMI = "Sosumi.aiff";

    public static void play(String soundName) {
        try {
            // getResource returns null for an unknown name, so that case throws
            // NullPointerException rather than reaching the catch.
            AudioClip ac = new AudioClip(
                    Frog.class.getResource("sounds/" + soundName).toURI().toString());
            ac.play();
        } catch (URISyntaxException ex) {
            // ignore
        }
    }    
}
