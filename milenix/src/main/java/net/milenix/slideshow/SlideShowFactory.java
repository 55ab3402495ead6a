/*
 * Hands out slideshow instances and the names of known slideshow kinds. createSlideShow always
 * builds a BasicSlideShow; the name map is read only by getSlideShowKeys.
 */
package net.milenix.slideshow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;

/**
 * Used to construct different types of slideshow.
 */
@SuppressWarnings({"MagicConstant"})
public class SlideShowFactory {
	// LinkedHashMap keeps insertion order, so keys come back in the order they were put; only
	// "default" is present.
	private static Map slideShowClasses = new LinkedHashMap() {{
		put("default", BasicSlideShow.class);
	}};

	public static SlideShow createSlideShow(List<AlbumObject> albumObjects, AlbumObject startObject) {
		return new BasicSlideShow(albumObjects, startObject);
	}

	// Builds a new array on each call; with the current map it holds just "default".
	public static String[] getSlideShowKeys() {
		Set keys = slideShowClasses.keySet();
		return (String[]) keys.toArray(new String[keys.size()]);
	}
}
