/*
 * Looks up camera settings read from system/cameras.properties under the program folder. The map
 * is keyed by maker, model and setting name. The single instance is built on the first getInstance
 * call, and an unreadable file becomes a RuntimeException.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Singleton lookup table for camera specific data.
 * Contains lookups such as extracting different crop factors for differrent 
 * cams.
 * 
 */
public class Cameras{

	public final static String FOCAL_LENGTH_MULTIPLIER = "focalLengthMultiplier";

	protected static Cameras theInstance;

	private Map<String, String> map;

	private Cameras(){
		File f = new File(Config.getConfig().progDir,
				"system/cameras.properties");
		try{
			map = IO.readMapFile(f);
		}catch(IOException ex){
			throw new RuntimeException(ex);
		}
	}

	public Double getFocalLengthMultiplier(String maker, String model){
		String value = getValue(maker, model, FOCAL_LENGTH_MULTIPLIER);
		if(value == null)
			return null;
		// A stored value that is not a number makes parseDouble throw NumberFormatException.
		return Double.parseDouble(value);
	}

	public String getValue(String maker, String model, String key){
		// Tries "maker model.key" first, then "model.key". For example, maker A and model B try "A
		// B.focalLengthMultiplier" and then "B.focalLengthMultiplier". A null maker becomes the
		// text "null".
		String value = map.get("" + maker + " " + model + "." + key);
		if(value == null)
			value = map.get(model + "." + key);
		return value;
	}

	public String putValue(String maker, String model, String key, String value){
		// Changes only the loaded map, and always under the maker-qualified key.
		return map.put("" + maker + " " + model + "." + key, value);
	}

	public static Cameras getInstance(){
		if(theInstance == null)
			theInstance = new Cameras();
		return theInstance;
	}

}
