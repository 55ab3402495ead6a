/*
 * Provides find, replace-next and replace-all for one JTextArea through a modeless dialog and a
 * set of Swing Actions. Each action reads the dialog's field and check boxes into a fresh
 * SearchContext and passes it to RSyntaxTextArea's SearchEngine, so the dialog widgets hold the
 * only search state. The constructor binds the find, replace and find-next keys in the text area,
 * and the dialog's Enter key runs find-next. Misses and replace counts are reported through status
 * to the consumer given to onStatus.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

import se.dradedex.milenix.Msg;

public class FindAndReplace
  {
  /**
   * The platform's menu modifier in extended-modifier form, shared by the action accelerators and
   * the text-area key bindings so both use the same keystroke.
   */
  static final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
 
  /**
   * Created once in the constructor and reused, so hiding it keeps the last search text and
   * options.
   */
  private JFindDialog findDialog;
  private JTextArea textArea;
  
  private Consumer<String> logger;
  
  enum Mode { FIND, REPLACE };
  
  /**
   * Opens the dialog with the replace label, field and buttons hidden.
   */
  public final Action findAction = new AbstractAction(Msg.get("fr.find") + "...")
    {
    {
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, menuShortcutKeyMask));
    }
    public void actionPerformed(ActionEvent e)
      {
      findDialog.setMode(Mode.FIND);
      findDialog.setVisible(true);
      }
    };
  
  public final Action replaceAction = new AbstractAction(Msg.get("fr.replace") + "...")
    {
    {
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, menuShortcutKeyMask));
    }
    public void actionPerformed(ActionEvent e)
      {
      findDialog.setMode(Mode.REPLACE);
      findDialog.setVisible(true);
      }
    };
  
  /**
   * Searches from the caret in the direction chosen by the Up/Down buttons; with an empty search
   * field it opens the find dialog instead.
   */
  public final Action findNextAction = new AbstractAction(Msg.get("fr.findNext"))
    {
    {
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    }
    public void actionPerformed(ActionEvent e)
      {
      if (findDialog.toFind.getText().length() == 0)
	{
	findAction.actionPerformed(e);
	}
      else
	{
	boolean found = false;
	findDialog.up.isSelected();
	int oldCaretPosition = textArea.getCaretPosition();
	// A new context on each press means check-box changes apply to the next search with nothing to
	// reset.
	SearchContext sc = new SearchContext();
	sc.setSearchFor(findDialog.toFind.getText());
	sc.setMatchCase(findDialog.matchCase.isSelected());
	sc.setSearchForward(findDialog.down.isSelected());
	sc.setWholeWord(findDialog.wholeWords.isSelected());
	sc.setRegularExpression(findDialog.regExp.isSelected());
	// Mark-all highlighting is turned off when the target is a plain JTextArea rather than an
	// RTextArea.
	if (!(textArea instanceof RTextArea))
	  sc.setMarkAll(false);

	SearchResult result;
	result = SearchEngine.find(textArea, sc);
	
	// On a hit the search engine has already selected the match, so nothing more is done.
	if (result.wasFound())
	  {
	  return;
	  }
	// On a miss the caret returns to where the search began, then a beep and a status message
	// report it.
	textArea.setCaretPosition(oldCaretPosition);
	if (!found)
	  {
	  // Couldn't find the search string; display an error
	  Toolkit.getDefaultToolkit().beep();
	  status(Msg.get("fr.notFoundInfo"));
	  }
	}
      }
    };
    
  /**
   * Replaces the next match in the chosen direction with the replace field's text. It mirrors
   * findNextAction, including opening the dialog on an empty search field and restoring the caret
   * on a miss. The cast requires the text area to be an RTextArea.
   */
  Action replaceNextAction = new AbstractAction(Msg.get("fr.replaceNext")) {
    public void actionPerformed(ActionEvent e)
      {
      if (findDialog.toFind.getText().length() == 0)
	{
	findAction.actionPerformed(e);
	}
      else
      {
      boolean found = false;
	findDialog.up.isSelected();
	int oldCaretPosition = textArea.getCaretPosition();
	SearchContext sc = new SearchContext();
	sc.setSearchFor(findDialog.toFind.getText());
	sc.setReplaceWith(findDialog.replaceWith.getText());
	sc.setMatchCase(findDialog.matchCase.isSelected());
	sc.setSearchForward(findDialog.down.isSelected());
	sc.setWholeWord(findDialog.wholeWords.isSelected());
	sc.setRegularExpression(findDialog.regExp.isSelected());

      SearchResult result;
	result = SearchEngine.replace((RTextArea)textArea, sc);
	
	if (result.wasFound())
	  {
	  return;
	  }
	textArea.setCaretPosition(oldCaretPosition);
	if (!found)
	  {
	  // Couldn't find the search string; display an error
	  Toolkit.getDefaultToolkit().beep();
	  status(Msg.get("fr.notFoundInfo"));
	  }
      }
    }
    };
    
  /**
   * Replaces every match in one call; no direction is set here. An empty search field returns
   * silently instead of opening the dialog. The result count, for example 3 after three
   * replacements, goes into the status message with the search text.
   */
  Action replaceAllAction = new AbstractAction(Msg.get("fr.replaceAll"))
    {
    public void actionPerformed(ActionEvent e)
      {
      if (findDialog.toFind.getText().length() == 0)
	return;
	  
      int total = 0;
      SearchContext sc = new SearchContext();
      sc.setSearchFor(findDialog.toFind.getText());
      sc.setReplaceWith(findDialog.replaceWith.getText());
      sc.setMatchCase(findDialog.matchCase.isSelected());
      sc.setWholeWord(findDialog.wholeWords.isSelected());
      sc.setRegularExpression(findDialog.regExp.isSelected());

      SearchResult result;
      result = SearchEngine.replaceAll((RTextArea)textArea, sc);      
      total += result.getCount();
      status(Msg.get("fr.replacedInfo", total, findDialog.toFind.getText()));
      }
    };
    
  /**
   * The bindings go into the text area's focused input map, so the shortcuts work while it has
   * focus. Replace is enabled only for an editable RTextArea; Swing does not perform a disabled
   * action from a key binding, so its key then does nothing.
   */
  public FindAndReplace(Window window, JTextArea textArea)
    {
    findDialog = new JFindDialog(window);
    this.textArea = textArea;
    
    // Add keystrokes
    InputMap im = textArea.getInputMap();
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuShortcutKeyMask), "find");
    
    replaceAction.setEnabled(textArea instanceof RTextArea && textArea.isEditable());
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, menuShortcutKeyMask), "replace");
    
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
    ActionMap am = textArea.getActionMap();
    am.put("find", findAction);
    am.put("findNext", findNextAction);
    am.put("replace", replaceAction);	
    }

  /**
   * Replaces any earlier consumer; until one is set, status messages are dropped.
   */
  public void onStatus(Consumer<String> logger)
    {
    this.logger = logger;
    }
  
  public class JFindDialog extends JDialog
    {
    private Window owner;
    JTextField toFind = new JTextField(15);
    JLabel toReplaceLabel = new JLabel(Msg.get("fr.replaceWith") + ":");
    JTextField replaceWith = new JTextField(15);
    JCheckBox matchCase = new JCheckBox(Msg.get("fr.matchCase"));
    JCheckBox wholeWords = new JCheckBox(Msg.get("fr.wholeWords"));
    JCheckBox regExp = new JCheckBox(Msg.get("fr.regularExpression"));
    JRadioButton up = new JRadioButton(Msg.get("fr.up"));
    JRadioButton down = new JRadioButton(Msg.get("fr.down"), true);
    JButton replaceNextButton;
    JButton replaceAllButton;

    Action closeAction = new AbstractAction(Msg.get("close"))
      {
      public void actionPerformed(ActionEvent e)
	{
	setVisible(false);
	}
      };

    public JFindDialog(Window owner)
      {
      // Modeless, so the owner window stays usable while the dialog is open.
      super(owner, Msg.get("fr.find"), Dialog.ModalityType.MODELESS);
      this.owner = owner;
      init();
      }

    /**
     * Runs on hiding as well as showing; each call focuses the search field and selects its text,
     * so typing replaces the last search.
     */
    public void setVisible(boolean b)
      {
      super.setVisible(b);
      toFind.requestFocusInWindow();
      toFind.selectAll();
      }

    private void init()
      {
      // Support for shortcuts 
      KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      JComponent pane = getLayeredPane();
      String actionName = "close-dialog";
      // Escape is bound window-wide on the layered pane and again on the search field with
      // WHEN_FOCUSED, a binding Swing checks before window-level ones.
      pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, actionName);
      pane.getActionMap().put(actionName, closeAction);
      toFind.registerKeyboardAction(closeAction, esc, JComponent.WHEN_FOCUSED);
      
      // Grouping makes Up and Down exclusive; Down starts selected, so searches run forward by
      // default.
      ButtonGroup bg = new ButtonGroup();
      bg.add(up);
      bg.add(down);
      JButton findNextButton = new JButton(findNextAction);
      // Enter anywhere in the dialog presses Find Next.
      getRootPane().setDefaultButton(findNextButton);

      replaceNextButton = new JButton(replaceNextAction);
      replaceAllButton = new JButton(replaceAllAction);

      setLayout(new BorderLayout());
      JPanel c = new JPanel();
      c.setLayout(new RiverLayout());
      c.add(new JLabel(Msg.get("fr.findWhat") + ":"));
      c.add("tab hfill", toFind);
      c.add("br", toReplaceLabel);
      c.add("tab hfill", replaceWith);
      JPanel cbPanel = new JPanel();
      cbPanel.setLayout(new GridLayout(0, 1));
      cbPanel.add(matchCase);
      cbPanel.add(wholeWords);
      cbPanel.add(regExp);
      c.add("br", cbPanel);
      ControlPanel directionPanel = new ControlPanel(Msg.get("fr.direction"));
      directionPanel.add(up);
      directionPanel.add(down);
      c.add(directionPanel);

      JPanel actionPanel = new JPanel();
      actionPanel.setLayout(new RiverLayout(4, 2));
      actionPanel.add("hfill", findNextButton);
      actionPanel.add("br hfill", replaceNextButton);
      actionPanel.add("br hfill", replaceAllButton);
      actionPanel.add("br hfill", new JButton(closeAction));

      JPanel content = new JPanel();
      content.setLayout(new BorderLayout());
      content.setBorder(BorderFactory.createEmptyBorder(4,2,4,2));
      content.add(c, BorderLayout.CENTER);
      content.add(actionPanel, BorderLayout.AFTER_LINE_ENDS);
      getContentPane().add(content, BorderLayout.CENTER);
      // Must stay after the replace buttons are created, since setMode changes their visibility.
      setMode(Mode.FIND);
      }

    /**
     * Shows or hides the replace controls, retitles the dialog, and packs so the window resizes to
     * the visible controls.
     */
    public void setMode(Mode mode)
      {
      boolean replaceMode = mode == Mode.REPLACE;
      setTitle(replaceMode ? Msg.get("fr.replace") : Msg.get("fr.find"));
      toReplaceLabel.setVisible(replaceMode);
      replaceWith.setVisible(replaceMode);

      replaceNextButton.setVisible(replaceMode);
      replaceAllButton.setVisible(replaceMode);

      pack();
      }

    class ControlPanel extends JPanel
      {
      public ControlPanel(String title)
        {
	setLayout(new RiverLayout());
	setBorder(BorderFactory.createTitledBorder(title));
        }
      }
    }

  /**
   * Forwards the message to the consumer from onStatus, or drops it when none is set.
   */
  public void status(String msg)
    {
    if (logger != null)
      logger.accept(msg);
    }
  }
