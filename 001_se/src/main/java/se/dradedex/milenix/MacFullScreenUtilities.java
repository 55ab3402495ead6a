package se.dradedex.milenix;

/**
 * The same full-screen helpers as {@link MacUtilities} (enableFullScreen, isFullScreen,
 * toggleFullScreen), which hold the code.
 */
class MacFullScreenUtilities extends MacUtilities {
}
