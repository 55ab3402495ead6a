/*
 * Offers an inline word completion while the user types into a text component, and lets Enter
 * accept it. Each single-character insert triggers a scan back to the start of the current word,
 * which begins after the last separator character and any whitespace. A binary search of the word
 * list then looks for a candidate that starts with the typed prefix. On a hit, a CompletionTask is
 * queued that inserts the rest of the word as a selection, switches mode to COMPLETION and binds
 * Enter to CommitAction. CommitAction appends the postfix and puts the original Enter action back.
 * The mode field and the action stored under the commit key are the shared state that ties these
 * steps together.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * A class for runtime autocompletion on JTextComponents.
 */
public class Autocompleter implements DocumentListener
{

    private final JTextComponent comp;
    private WordList wordList;

    private static enum Mode
    {
        INSERT, COMPLETION
    };
    /**
     * COMPLETION while an inserted suggestion is selected and Enter runs CommitAction; INSERT
     * otherwise, with Enter running the component's original action.
     */
    private Mode mode = Mode.INSERT;

    /**
     * The action Enter was bound to before init; it is put back under the commit key whenever
     * completion ends.
     */
    private Action defaultCommit;
    private Action newCommitAction = new CommitAction();
    private static final String COMMIT_ACTION = "commit";
    private String postfix = ", ";
    /**
     * Minimum number of word characters, counting the one just typed, before any lookup happens.
     */
    private int threshold = 1;
    private String separatorChars = ",;+";

    /**
     * Specify the JTextComponent to be autocompleted and the WordList that
     * holds the completion words.
     *
     * @param comp the component
     * @param wordList the wordlist
     */
    public Autocompleter(JTextComponent comp, WordList wordList)
    {
        if (comp == null)
        {
            throw new IllegalArgumentException("comp is null");
        }
        if (wordList == null)
        {
            throw new IllegalArgumentException("wordList is null");
        }
        this.comp = comp;
        this.wordList = wordList;
        this.init();
    }

    /**
     * Rebinds Enter to the commit key but first maps that key to the saved original action, so
     * Enter behaves as before until a completion is shown; later code only swaps the action stored
     * under the commit key.
     */
    private void init()
    {
        comp.getDocument().addDocumentListener(this);
        // Retrieve the commit action from the keymap and save it
        InputMap im = comp.getInputMap();
        ActionMap am = comp.getActionMap();
        Object commitKey = im.get(KeyStroke.getKeyStroke("ENTER"));
        defaultCommit = am.get(commitKey);
        // Override the commit action in the keymap
        im.put(KeyStroke.getKeyStroke("ENTER"), COMMIT_ACTION);
        am.put(COMMIT_ACTION, defaultCommit);
    }

    public String getPostfix()
    {
        return postfix;
    }

    public void setPostfix(String postfix)
    {
        this.postfix = postfix;
    }

    public int getThreshold()
    {
        return threshold;
    }

    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public String getSeparatorChars()
    {
        return separatorChars;
    }

    public void setSeparatorChars(String separatorChars)
    {
        this.separatorChars = separatorChars;
    }

    public WordList getWordList()
    {
        return wordList;
    }

    public void setWordList(WordList wordList)
    {
        this.wordList = wordList;
    }

    @Override
    public void changedUpdate(DocumentEvent ev)
    {
    }

    @Override
    public void removeUpdate(DocumentEvent ev)
    {
    }

    @Override
    public void insertUpdate(DocumentEvent ev)
    {
        // Only single-character inserts start a lookup; pastes and the completion's own
        // multi-character insert return here.
        if (ev.getLength() != 1)
        {
            return;
        }
        int pos = ev.getOffset();
        String content = null;
        try
        {
            // Text up to and including the new character; anything after it is never inspected.
            content = comp.getText(0, pos + 1);
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
        // Find where the word starts
        int w;
        // Scans back from the new character to the nearest separator; with none, the loop ends at
        // -1 and the word starts at 0.
        for (w = pos; w >= 0; w--)
        {
            if (separatorChars.indexOf(content.charAt(w)) != -1)
            {
                break;
            }
        }
        w++;
        // Skip whitespace
        for (; w < pos; w++)
        {
            if (!Character.isWhitespace(content.charAt(w)))
            {
                break;
            }
        }
        // Example with default settings: typing 'l' into "red, bl" gives pos 6. The scan stops at
        // the comma (3) and w becomes 4. The space is skipped to 5, then w ends at 4, so pos - w
        // is 2 characters, "bl".
        w--;
        if (pos - w < threshold)
        {
            return;
        }

        // Get the word from w+1 to pos
        String prefix = content.substring(w + 1).toLowerCase();

        // Find the current word in the word list
        int n;
        List<String> words = wordList.getList();
        // binarySearch needs the list sorted in natural String order. A miss returns -(insertion
        // point) - 1, so -n - 1 is the first entry above the prefix, the only one that can start
        // with it, and -n <= size keeps that index inside the list. An exact hit (n >= 0) gives no
        // completion.
        n = Collections.binarySearch(words, prefix);
        if (n < 0 && -n <= words.size())
        {
            String match = words.get(-n - 1);
            if (match.startsWith(prefix))
            {
                // Complete the word in the text with the matched word
                String completion = wordList.get(match).substring(pos - w);
                // Deferred because a document may not be changed from inside its own listener
                // notification; the insert goes right after the typed character.
                SwingUtilities.invokeLater(new CompletionTask(completion, pos + 1));
            }
            else
            {
                // No usable candidate, so leave completion mode and give Enter back its original
                // action.
                mode = Mode.INSERT;
                comp.getActionMap().put(COMMIT_ACTION, defaultCommit);
            }
        }
        else
        {
            mode = Mode.INSERT;
            comp.getActionMap().put(COMMIT_ACTION, defaultCommit);
        }
    }

    private class CompletionTask implements Runnable
    {

        String completion;
        int position;

        CompletionTask(String completion, int position)
        {
            this.completion = completion;
            this.position = position;
        }

        @Override
        public void run()
        {
            try
            {
                comp.getDocument().insertString(position, completion, null);
                // The caret goes to the end and is then moved back to the insert point, which
                // leaves the completion selected so the next keystroke replaces it.
                comp.setCaretPosition(position + completion.length());
                comp.moveCaretPosition(position);
                // Enter is switched to CommitAction only now, once the text is in place.
                mode = Mode.COMPLETION;
                comp.getActionMap().put(COMMIT_ACTION, newCommitAction);
            }
            catch (BadLocationException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    private class CommitAction extends AbstractAction
    {

        @Override
        public void actionPerformed(ActionEvent ev)
        {
            if (mode == Mode.COMPLETION)
            {
                try
                {
                    // The selection end is the end of the inserted suggestion; the postfix goes
                    // after it and the caret past it, which also clears the selection.
                    int pos = comp.getSelectionEnd();
                    comp.getDocument().insertString(pos, postfix, null);
                    comp.setCaretPosition(pos + postfix.length());
                    mode = Mode.INSERT;
                    comp.getActionMap().put(COMMIT_ACTION, defaultCommit);
                }
                catch (BadLocationException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
