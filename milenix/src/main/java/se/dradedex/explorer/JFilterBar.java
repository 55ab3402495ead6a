/*
 * Decides which album objects the explorer shows by rating, flag and keyword expression, and asks
 * the explorer to refilter and update its status bar when any of these changes. accept requires
 * all three tests. The rating and flag tests pass when the object's own button is selected or when
 * no button in that group is. Each keyword edit cancels the pending refilter and schedules a new
 * one 200 ms later on a single background thread. That thread parses the lowercased text into a
 * tree and posts actionPerformed to the event thread. Expressions are comma-separated
 * alternatives, each optionally a plus-joined conjunction, matched against lowercased keywords.
 */
package se.dradedex.explorer;

import com.adobe.xmp.XMPException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFilter;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JFilterBar extends JPanel implements AlbumObjectFilter, ActionListener
{
	private MileNixExplorer context;
	@ToolTipText("close")
	private JButton closeButton = new JPlainButton(Icons.getIcon("small.abort"), Icons.getIcon("small.abort1"));
	
	@Text(value="ui.filters", postfix=": ")
	private JLabel filterLabel = new JLabel();
	
	/**
	 * Indexed by rating 0 to 5, where 0 is unrated; acceptRating indexes this array with getRating
	 * directly.
	 */
	private JToggleButton[] starButtons = new JToggleButton[6];
	
	private final Flag[] flags = Flag.values();
	/**
	 * Indexed by flag ordinal, matching the order of the flags array.
	 */
	private JToggleButton[] flagButtons = new JToggleButton[Flag.values().length];
	
	@ToolTipText("ui.keywordFilterToolTip")
	JKeywordsField keywordsField = new JKeywordsField(12);
	/**
	 * A null tree means no keyword filter, so every object passes that test.
	 */
	private Node keywordExpression;
	
	private ScheduledExecutorService refilterExecutor = Executors.newSingleThreadScheduledExecutor();
	private Future refilterFuture;
	
	private Runnable refilterRunnable = new Runnable()
	{
		private Runnable forAWTThread = new Runnable()
		{
			public void run()
			{
				actionPerformed(null);
			}
		};
		
		public void run()
		{
			// Lowercasing here matches the lowercased keyword sets built in acceptKeywords, so
			// matching ignores case.
			keywordExpression = parseKeywordExpression(keywordsField.getText().toLowerCase());
			SwingUtilities.invokeLater(forAWTThread);
		}
	};
	
	@ToolTipText("ui.resetFilters")
	Action resetFilterAction = new AbstractAction()
	{
		{
			putValue(SMALL_ICON, Icons.getIcon("small.filter.off"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			for (JToggleButton tb : starButtons)
				tb.setSelected(false);
			for (JToggleButton tb : flagButtons)
				tb.setSelected(false);
			// Clearing a non-empty field fires the document listener, whose delayed refilter also
			// covers the cleared buttons; otherwise the refilter runs at once.
			if (keywordsField.getText().length() > 0)
				keywordsField.setText("");
			else
				JFilterBar.this.actionPerformed(e);
		}
	};

	private JButton resetFilterButton = new JPlainButton(resetFilterAction);

	public JFilterBar(MileNixExplorer context)
	{
		super(new BorderLayout());
		this.context = context;
		init();
	}
	
	private boolean acceptRating(AlbumObject ao)
	{
		int rating = ao.getRating();
		// Rating 3 with star 3 selected passes. With only star 5 selected it fails. With no star
		// selected every rating passes.
		if (starButtons[rating].isSelected())
			return true;
		for (JToggleButton tb : starButtons)
			if (tb.isSelected())
				return false;
		return true;
	}

	private boolean acceptFlag(AlbumObject ao)
	{
		Flag flag = ao.getFlag();
		if (flagButtons[flag.ordinal()].isSelected())
			return true;
		for (JToggleButton tb : flagButtons)
			if (tb.isSelected())
				return false;
		return true;
	}
	
	private boolean acceptKeywords(AlbumObject ao)
	{
		if (keywordExpression != null)
		{
			XmpManager mgr = ao.getXmpManager();
			if (mgr != null)
				try
				{
					// Keywords are lowercased to match the lowercased expression; an XMPException
					// keeps the object visible.
					return keywordExpression.eval(toLowerCase(mgr.getKeywordSet()));
				}
				catch (XMPException ex)
				{
					return true;
				}
			// Image had no keywords at all, but there was an expression containing at least
			// one positive keyword.
			return false;
		}
		return true;
	}
	
	private Set<String> toLowerCase(Set<String> set)
	{
		Set<String> newSet = new TreeSet<String>();
		for (String s : set)
			newSet.add(s.toLowerCase());
		return newSet;
	}
	
	public boolean accept(AlbumObject ao)
	{
		// Short-circuiting skips the keyword lookup for objects already rejected by rating or
		// flag.
		return acceptRating(ao) && acceptFlag(ao) && acceptKeywords(ao);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		context.applyFilters();
		context.updateStatusBar();
	}
	
	private void init()
	{
		Msg.maintainTranslated(this);

		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
		// Keywords the explorer already knows feed the field's completion.
		new Autocompleter(keywordsField, context.knownKeywords);
		keywordsField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				expressionUpdated();
			}

			public void removeUpdate(DocumentEvent e)
			{
				expressionUpdated();
			}

			public void changedUpdate(DocumentEvent e)
			{
				expressionUpdated();
			}
			
			private void expressionUpdated()
			{
				// cancel(false) drops a pending parse but does not interrupt one already running;
				// typing three letters within 200 ms of each other leads to a single parse and
				// refilter.
				if (refilterFuture != null)
					refilterFuture.cancel(false);
				refilterFuture = refilterExecutor.schedule(refilterRunnable, 200, TimeUnit.MILLISECONDS);
			}
		});
		
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				context.filterBarAction.putValue(Action.SELECTED_KEY, false);
				context.filterBarAction.actionPerformed(e);
			}
		});

		JPanel content = new JPanel();
		content.add(filterLabel);
		
		for (int i = 0; i <= 5; i++)
		{
			JToggleButton tb = new JPlainToggleButton(Icons.getIcon("small.star" + i));
			tb.setSelectedIcon(Icons.getIcon("small.star.selected" + i));
			tb.setToolTipText(Msg.get("ui.ratingToolTip", i));
			tb.addActionListener(this);
			starButtons[i] = tb;
			content.add(tb);
		}
		content.add(new JLabel("+"));
		// Button 0 stands for unrated objects, so its tooltip replaces the generic rating text.
		starButtons[0].setToolTipText(Msg.get("edit.unrated"));

		for (int i = 0; i < flagButtons.length; i++)
		{
			JToggleButton tb = new JPlainToggleButton(flags[i].getIcon());
			tb.setSelectedIcon(flags[i].getSelectedIcon());
			tb.setToolTipText(flags[i].toString());
			tb.addActionListener(this);
			flagButtons[i] = tb;
			content.add(tb);
		}
		content.add(new JLabel("+ "));
		
		content.add(keywordsField);
		content.add(resetFilterButton);
		
		add(content, BorderLayout.BEFORE_LINE_BEGINS);

		JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 3));
		controlPanel.add(closeButton);
		controlPanel.add(Box.createHorizontalStrut(4));
		add(controlPanel, BorderLayout.AFTER_LINE_ENDS);
		validate();
	}
	
	private Node parseKeywordExpression(String expr)
	{
		// Commas are checked first, so OR binds looser than AND: "cat+dog, bird" becomes
		// Or(And(cat, dog), bird). The tokenizer splits on commas and semicolons and drops empty
		// tokens.
		if (expr.indexOf(',') != -1)
		{
			// Found an OR expression
			OrNode orNode = new OrNode();
			StringTokenizer tokens = new StringTokenizer(expr, ",;");
			while (tokens.hasMoreTokens())
				orNode.addChild(parseKeywordExpression(tokens.nextToken()));
			return orNode;
		}
		if (expr.indexOf('+') != -1)
		{
			// Found an AND expression
			AndNode andNode = new AndNode();
			StringTokenizer tokens = new StringTokenizer(expr, "+");
			while (tokens.hasMoreTokens())
				andNode.addChild(new Leaf(tokens.nextToken()));
			return andNode;
		}
		// Blank text yields null, which acceptKeywords treats as no keyword filter.
		if (expr.trim().length() > 0)
			return new Leaf(expr);
		return null;
	}
	
	private abstract static class Node
	{
		abstract boolean eval(Set<String> keywords);
	}
	
	private static class Leaf extends Node
	{
		private String keyword;
		public Leaf(String keyword)
		{
			// Trimming lets "cat + dog" match the keyword "cat".
			this.keyword = keyword.trim();
		}
		boolean eval(Set<String> keywords)
		{			
			return keywords.contains(keyword);
		}
	}
	
	private abstract static class LogicNode extends Node
	{
		protected List<Node> children = new ArrayList<Node>();
		
		public void addChild(Node child)
		{
			children.add(child);
		}
	}
	
	private static class AndNode extends LogicNode
	{
		boolean eval(Set<String> keywords)
		{
			// Null children come from blank alternatives and are skipped, so an AND with only null
			// children is true.
			for (Node node : children)
				if (node != null && !node.eval(keywords))
					return false;
			return true;
		}
	}
	
	private static class OrNode extends LogicNode
	{
		boolean eval(Set<String> keywords)
		{
			// Null children are skipped, so an OR with only null children is false.
			for (Node node : children)
				if (node != null && node.eval(keywords))
					return true;
			return false;
		}
	}
	
	static class JKeywordsField extends JBackgroundTextField implements Multilingual
	{
		public JKeywordsField(int chars)
		{
			super(chars);
		}
		
		public void languageUpdated()
		{
			// The background text shows as the field's hint and follows the current language.
			setBackgroundText(Msg.get("edit.keywords"));
		}
	}
	
	static class JPlainToggleButton extends JToggleButton
	{
		public JPlainToggleButton(Icon icon)
		{
			super(icon);
			init();
		}

		public void setBorder(Border border)
		{
			// Disallow outside setting of border
		}

		/**
		 * Since setBorder ignores all calls, this is the only way to change the border after
		 * construction.
		 */
		public void setRealBorder(Border border)
		{
			super.setBorder(border);
		}
		
		private void init()
		{
			// The super call is needed because this class's own setBorder does nothing.
			super.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			setContentAreaFilled(false);
			setBorderPainted(false);			
		}
	}
}
