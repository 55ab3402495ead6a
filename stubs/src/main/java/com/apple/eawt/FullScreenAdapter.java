/*
 * Stand-in for com.apple.eawt.FullScreenAdapter of Apple's Java, which no registry serves
 * (orange-extensions lacks it): a FullScreenListener that does nothing.
 */
package com.apple.eawt;

public abstract class FullScreenAdapter implements FullScreenListener {

	@Override
	public void windowEnteredFullScreen(AppEvent.FullScreenEvent event) {
	}

	@Override
	public void windowExitedFullScreen(AppEvent.FullScreenEvent event) {
	}
}
