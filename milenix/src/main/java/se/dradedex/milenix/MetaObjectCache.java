package se.dradedex.milenix;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

/**
 * The "meta" template variable of compatibility mode: the metadata tags of an image by tag name,
 * without directory prefixes, as descriptive text. The map is filled on first use.
 */
public class MetaObjectCache extends AbstractMap<String, Object> {
	private final Metadata metadata;
	private final File file;
	private Map<String, Object> content;

	public MetaObjectCache(Metadata metadata, File file) {
		this.metadata = metadata;
		this.file = file;
	}

	private synchronized Map<String, Object> getContent() {
		if (content == null) {
			content = new HashMap<String, Object>();
			for (Directory dir : metadata.getDirectories()) {
				for (Tag tag : dir.getTags()) {
					try {
						String description = tag.getDescription();
						if (description != null && !content.containsKey(tag.getTagName())) {
							content.put(tag.getTagName(), description);
						}
					} catch (Exception ex) {
						// Unreadable tags are left out
					}
				}
			}
		}
		return content;
	}

	@Override
	public Object get(Object key) {
		return getContent().get(key);
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		return getContent().entrySet();
	}

	@Override
	public String toString() {
		return "Metadata of " + file.getName();
	}
}
