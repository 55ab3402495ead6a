/*
 * Key-value store kept as one JSON object in a file and loaded when constructed. Edits stay in
 * memory until flush or store rewrites the whole file. lastProps holds a copy from the last load
 * or store, so isChanged and flush can skip writing when nothing differs. A missing file leaves
 * the store empty; an unreadable or malformed one is logged and also leaves it empty.
 */
package net.milenix.util;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.AlbumObjectProperties;

/**
 * This bears similarities to a Java properties file, but it is stored
 * as json.
 */
public class QuickProperties {
	private File file;
	private JsonObject props = new JsonObject();
	private JsonObject lastProps = new JsonObject();
	
	public QuickProperties(File f) {
		file = f;
		load();
	}

	public boolean isTrue(String key) {
		Object o = props.get(key);
		// Any non-Boolean value, the string "true" included, counts as false.
		if(o instanceof Boolean) {
			return ((Boolean) o);
		}
		return false;
	}

	public Object get(String key) {
		return props.get(key);
	}

	public<T> T get(String key, T def) {
		// Returns def only when the key is absent; a stored value of the wrong type fails with
		// ClassCastException where the caller uses it.
		return (T)props.getOrDefault(key, def);
	}

	public Object put(String key, Object value) {
		return props.put(key, value);
	}

	public Object putNotEmpty(String key, Object value) {
		// Only null is skipped; empty strings and zeros are stored.
		if(value != null) {
			return put(key, value);
		}
		return null;
	}

	/**
	 * When source holds no value for the key, neither store changes.
	 */
	public void moveFrom(String key, AlbumObjectProperties source) {
		Object val = source.get(key);
		if(val != null) {
			put(key, val);
			source.remove(key);
		}
	}

	public Object remove(String key) {
		return props.remove(key);
	}

	public boolean containsKey(String key) {
		return props.containsKey(key);
	}

	public Set<String> keySet() {
		return props.keySet();
	}

	private boolean load() {
		try {
			try (FileReader reader = new FileReader(file, Charset.forName("UTF8"))) {
				props = (JsonObject) Jsoner.deserialize(reader);
				lastProps = (JsonObject) props.clone();
				return true;
			}
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException | JsonException ex) {
			Logger.getLogger(QuickProperties.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		} 
	}

	public boolean isChanged() {
		return !props.equals(lastProps);
	}

	public void flush() {
		try {
			if(isChanged()) {
				store(false);
			}
		} catch (IOException ex) {
			Logger.getLogger(QuickProperties.class.getName()).log(Level.SEVERE, null, ex);
		} 
	}

	public void store(boolean preserveLastModified) throws IOException {
		long lastModified = preserveLastModified ? file.lastModified() : 0L;
		try (FileWriter writer = new FileWriter(file, Charset.forName("UTF8"))) {
			Jsoner.serialize(props, writer);
		}
		// Restored after the writer is closed, since closing writes what is still buffered. A zero
		// lastModified means the file did not exist, so there is nothing to restore.
		if (preserveLastModified && lastModified > 0L)
			file.setLastModified(lastModified);
		// After a successful write isChanged reports false until the next edit.
		lastProps = (JsonObject) props.clone();
	}
	
	public File getFile() {
		return this.file;
	}

	/**
	 * Only redirects later writes; the current contents are not reloaded.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public String toString() {
		return "QuickProperties: " + props;
	}
}
