package net.milenix.util;

import io.github.geniot.jortho.FileUserDictionary;
import io.github.geniot.jortho.WordIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

/**
 * A class that reads words from a common word dict file, and from a user generated file, but which
 * only saves user generated words to the user generated file.
 */
public class ExtendedFileUserDictionary extends FileUserDictionary {
    protected File commonWordsFile;
    protected Set<String> commonWords = new HashSet<>();

    /**
     * Common words are loaded once. A missing common file leaves the set empty.
     */
    public ExtendedFileUserDictionary(File commonWordsFile) {
        this.commonWordsFile = commonWordsFile;
        init();
    }

    public ExtendedFileUserDictionary(String fileBase, File commonWordsFile) {
        super(fileBase);
        this.commonWordsFile = commonWordsFile;
        init();
    }

    /**
     * Reads the common file followed by the locale's user file. For example, fileBase "dict/" with
     * locale en_US gives "dict/UserDictionary_en_US.txt". If the common file can't be opened, only
     * the user words are returned (null if there are none).
     */
    public Iterator<String> getWords(Locale locale) {
        // The base class picks the locale's user file, which setUserWords writes, and reads it
        // (null if it does not exist yet).
        Iterator<String> userWords = super.getWords(locale);
        try {
            Iterator<String> words = new WordIterator(new FileInputStream(commonWordsFile), "UTF8");
            if (userWords == null)
                return words;
            List<String> all = new ArrayList<>();
            words.forEachRemaining(all::add);
            userWords.forEachRemaining(all::add);
            return all.iterator();
        } catch (IOException ex) {
            ex.printStackTrace();
            return userWords;
        }
    }

    @Override
    public void setUserWords(String wordList) {
        StringBuilder buf = new StringBuilder();
        Scanner sc = new Scanner(wordList);
        while (sc.hasNextLine()) {
            String word = sc.nextLine();
            if (!commonWords.contains(word)) {
                buf.append(word);
                buf.append("\r\n");
            }
        }
        super.setUserWords(buf.toString());
    }

    private void init() {
        try {
            Scanner sc = new Scanner(commonWordsFile);
            while (sc.hasNextLine()) {
                commonWords.add(sc.nextLine());
            }
            sc.close();
        } catch (FileNotFoundException ex) {
            // Ignore, there's no common words anyway
        }
    }
}
