/*
 * Connects the JOrtho spell checker to the program's dictionary folders. registerDictionaries sets
 * up a user dictionary under the config directory, registers the .ortho files from both the system
 * and user folders, and selects the configured language when spell checking is on.
 * downloadDictionary asks the user, fetches a missing dictionary in a SwingWorker, re-registers
 * and switches locale, shows progress in the main frame, and unticks the checkbox on refusal or
 * failure. getAvailableDictionaries builds the comma-separated language list that registration
 * takes from file names.
 */
package se.dradedex.milenix;

import io.github.geniot.jortho.SpellChecker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import net.milenix.util.ExtendedFileUserDictionary;

import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.URLChecker;

public class SpellCheckerUtils {
    
    public static String getAvailableDictionaries(File baseDir) {
        StringBuilder buf = new StringBuilder();
        for(File f : baseDir.listFiles()) {
            String name = f.getName();
            if(name.endsWith(".ortho")) {  
                int underscoreIndex = name.indexOf('_');
                try {
                    if(buf.length()>0)
                        buf.append(',');
                    // Takes the two characters after the first underscore, so
                    // "dictionary_en.ortho" gives "en". Without an underscore indexOf is -1, so
                    // "de.ortho" gives "de".
                    buf.append(name.substring(underscoreIndex+1, underscoreIndex+3));
                } catch(IndexOutOfBoundsException ex) {
                    // Invalid filename
                }
            }
        }
        return buf.toString();
    }

    public static void downloadDictionary(JCheckBox checkSpelling, String lang) {
        try {
            String dictUrlString =
                    MileNixSite.getInstance().getDictionariesUrl() + "/dictionary_"+lang+".ortho";
            File userDictDir = new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
            MileNixFrame window = MileNixContext.getInstance().getFrame();
            // Only when the URL is reported to exist is the user offered the download; otherwise
            // an error dialog is shown.
            if (URLChecker.exists((dictUrlString))) {
                int answer = JOptionPane.showConfirmDialog(
                        checkSpelling,
                        Msg.get("ui.dictionaryForDownload", Locale.getDefault().getDisplayLanguage()),
                        Msg.get("ui.dictionaryMissingTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                                                  );
                // Declining leaves spell checking off by unticking the box.
                if(answer!=JOptionPane.YES_OPTION) {
                    checkSpelling.setSelected(false);
                    return;
                }
                final String statusMessage = Msg.get(
                        "ui.downloadingDictionary",
                        Locale.getDefault().getDisplayLanguage()
                                              );
                // The spinner and status text started here are ended in done(), which runs on the
                // event thread whether or not the download succeeded.
                window.progressSpinner.workStarted();
                window.statusBar.pushText(statusMessage);
                System.out.println(statusMessage);
                new SwingWorker<Void,Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Downloads into the user folder, then registers again so the new file is
                        // found by getAvailableDictionaries before the locale is switched.
                        IO.downloadFile(new URL(dictUrlString), userDictDir);
                        SpellCheckerUtils.registerDictionaries();
                        SpellChecker.setCurrentLocale(new Locale(lang));
                        return null;
                    }

                    @Override
                    protected void done() {
                        window.progressSpinner.workDone();
                        window.statusBar.popText(statusMessage);
                        // get() rethrows any failure from doInBackground wrapped in
                        // ExecutionException, whose cause is what the dialog shows.
                        try {
                            get();
                        } catch (ExecutionException ex) {
                            Debug.showErrorDialog(checkSpelling, ex.getCause());
                            checkSpelling.setSelected(false);
                        } catch (InterruptedException ex) {
                        }
                    }                    
                }.execute();
            } else {
                JOptionPane.showMessageDialog(
                        checkSpelling,
                        Msg.get(
                        "ui.dictionaryMissingError",
                        Locale.getDefault().getDisplayLanguage()
                        ),
                        Msg.get("ui.dictionaryMissingTitle"),
                        JOptionPane.ERROR_MESSAGE
                        );
                checkSpelling.setSelected(false);
            }
        } catch (IOException ex) {
            // An IOException from building the URL or checking it gets the same "dictionary
            // missing" dialog and unticks the box.
            JOptionPane.showMessageDialog(
                    checkSpelling,
                    Msg.get(
                    "ui.dictionaryMissingError",
                    Locale.getDefault().getDisplayLanguage()
                    ),
                    Msg.get("ui.dictionaryMissingTitle"),
                    JOptionPane.ERROR_MESSAGE
                    );
            checkSpelling.setSelected(false);
        }
    }

    public static boolean isDictionaryPresent() {
        // Counts as present only when the checker's current locale has the same language as the
        // default locale.
        return (
                SpellChecker.getCurrentLocale() != null &&
                SpellChecker.getCurrentLocale().getLanguage().equals(Locale.getDefault().getLanguage())
               );
    }

    public static void registerDictionaries() {
        File dictDir = new File(MiniConfig.getMiniConfig().progDir, "system/dictionaries");
        File userDictDir = new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
        // Creating the user folder first lets getAvailableDictionaries list it even on a first
        // run.
        userDictDir.mkdirs();                    
        SpellChecker.setUserDictionaryProvider(
                new ExtendedFileUserDictionary(
                userDictDir.getAbsolutePath(),
                new File(dictDir, "commonWords.txt")
                )
        );
        Config config = Config.getConfig();
        try {
            // System dictionaries are registered first and user dictionaries second.
            SpellChecker.registerDictionaries(
                    dictDir.toURI().toURL(),
                    getAvailableDictionaries(dictDir),
                    null
                    );
            SpellChecker.registerDictionaries(
                    userDictDir.toURI().toURL(),
                    getAvailableDictionaries(userDictDir),
                    null
                    );
            if (config.isCheckSpelling()) {
                SpellChecker.setCurrentLocale(new Locale(config.getInterpretedLanguage()));
            }
        } catch (IllegalArgumentException ex) {
            // Any IllegalArgumentException from registration or from switching locale turns spell
            // checking off in the config.
            config.setCheckSpelling(false);
        } catch (MalformedURLException ex) {
            // A malformed folder URL is only logged, and the spell-checking setting stays as it
            // was.
            Logger.getLogger(SpellCheckerUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    static void setDefaults() {
        SpellChecker.getOptions().setIgnoreCapitalization(true);
    }    
    
}
