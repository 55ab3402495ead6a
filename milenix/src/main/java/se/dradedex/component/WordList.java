package se.dradedex.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A set of words for completion. getList gives the words in lower case and sorted, so that they
 * can be binary searched; get maps such a lower case word back to its spelling as added.
 */
public class WordList {

	private final TreeMap<String, String> words = new TreeMap<>();

	/**
	 * Sorted lower case words, made again after each change.
	 */
	private List<String> list;

	public WordList() {
	}

	/**
	 * The first spelling added of a word is kept.
	 */
	public synchronized void add(String word) {
		words.putIfAbsent(word.toLowerCase(), word);
		list = null;
	}

	public synchronized void addAll(Collection<String> words) {
		for (String word : words) {
			add(word);
		}
	}

	public synchronized void remove(String word) {
		words.remove(word.toLowerCase());
		list = null;
	}

	public synchronized void clear() {
		words.clear();
		list = null;
	}

	/**
	 * @return the words in lower case, sorted
	 */
	public synchronized List<String> getList() {
		if (list == null) {
			list = Collections.unmodifiableList(new ArrayList<>(words.keySet()));
		}
		return list;
	}

	/**
	 * @param lowerKey a word in lower case, as given by getList
	 * @return the word as it was added, or null if it is not in the list
	 */
	public synchronized String get(String lowerKey) {
		return words.get(lowerKey);
	}
}
