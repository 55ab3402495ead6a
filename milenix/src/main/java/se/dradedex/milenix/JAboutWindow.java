/*
 * Builds the about dialog: a header with a gradient, a heading and an icon; a tabbed middle with
 * application and licence details, a team picture with a link, and a table of the JVM's system
 * properties; and a close button at the bottom. The constructor runs init, which adds the three
 * areas in that order, then forbids resizing and packs, so the preferred sizes set on the panels
 * decide the window size. Licence and sign-in state are read once while the dialog is built and
 * are not refreshed while it stays open.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.MarginIcon;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.buttonbar.PercentLayout;

/**
 * About dialog for mileNix.
 */
class JAboutWindow extends JDialog
{
	/**
	 * The insets put a 10-pixel gap on the icon's right side only, keeping it off the header's
	 * right edge.
	 */
	private final Icon dorImage = new MarginIcon( new Insets( 0, 0, 0, 10 ), new ImageIcon( JAboutWindow.class.getResource( "images/make_64.png" ) ));
    private final ImageIcon teamImage = new ImageIcon( JAboutWindow.class.getResource( "images/team.png" ) );
    /**
     * Black at alpha 70 of 255, so the one-pixel line under the header shows as a light grey.
     */
    private final Color lineColor = new Color( 0, 0, 0, 70 );

	public JAboutWindow(Frame parent)
	{
		super(parent, "mileNix");

		try
		{
			init();
		}
		catch(Exception e)
		{
			// Any failure in init is printed and swallowed, so the dialog still opens with
			// whichever areas were added before the failure.
			e.printStackTrace();
		}

        setResizable(false);

        // With BorderLayout the packed window takes the widest preferred width of the three areas,
        // so the header's 510 pixels act as a floor.
        pack();
	}

	private void init() throws Exception
	{
		Container content = getContentPane();
		content.setLayout(new BorderLayout());

		content.add(createTopPanel(), BorderLayout.NORTH);
		content.add(createCenterPanel(), BorderLayout.CENTER);
		content.add(createBottomPanel(), BorderLayout.SOUTH);
	}
	
	private JComponent createTopPanel()
	{
		JPanel p = new JPanel( new BorderLayout() )
		{
		    @Override
		    public void paintComponent( Graphics graphics )
		    {
		        Graphics2D g = (Graphics2D ) graphics;
		        // The gradient runs left to right from x 80 to the right edge; left of x 80 the
		        // paint stays at the near-white start colour behind the heading.
		        Point startPoint = new Point( 80, 0 );
		        Color startColor = new Color( 255, 255, 255, 190 );
		        Point endPoint = new Point( getWidth(), 0 );
		        Color endColor = new Color( 140, 140, 140, 50 );
		        g.setPaint( new GradientPaint( startPoint, startColor, endPoint, endColor ) );
		        g.fillRect( 0, 0, getWidth(), getHeight() );

		        // The translucent fills overlap: at the top row 0 is painted twice and row 1 once,
		        // at the bottom rows height-2 and height-1 twice and height-3 once, giving a
		        // two-step darker edge; the parts past the bottom are clipped.
		        g.setColor( endColor );
		        
		        g.fillRect( 0, 0, getWidth(), 1 );
		        g.fillRect( 0, 0, getWidth(), 2 );
		        
		        g.fillRect( 0, getHeight() - 3, getWidth(), getHeight() );
		        g.fillRect( 0, getHeight() - 2, getWidth(), getHeight() );
		    }
		};
        p.setPreferredSize( new Dimension( 510, 79 ) );
        Border lineSouth = BorderFactory.createMatteBorder( 0, 0, 1, 0, lineColor );
        Border insets = BorderFactory.createEmptyBorder( 9, 12, 3, 3 );
        // The matte line is the outer border and the empty insets sit inside it, so the padding
        // keeps the text off the line.
        p.setBorder( BorderFactory.createCompoundBorder( lineSouth, insets ) );
        p.setBackground( Color.white );
        
        JPanel left = new JPanel( new BorderLayout() );
        left.setOpaque( false );
        // Non-breaking spaces indent the slogan under the bold heading, since plain spaces would
        // collapse in HTML.
        String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
        String header = "<b>" + Msg.get( "about.aboutMileNix" ) + "</b>";
        String slogan = Msg.get( "about.slogan" );
        left.add( html( header + "<p>" + tab + slogan ), BorderLayout.WEST );
        p.add( left, BorderLayout.CENTER );
        p.add( new JLabel( dorImage ), BorderLayout.EAST );
		return p;
	}

	
	private JComponent createCenterPanel()
	{
	    JPanel p = new JPanel( new BorderLayout() );

	    JTabbedPane tabPane = new JTabbedPane();
	    tabPane.setBorder( BorderFactory.createEmptyBorder( 9, 9, 0, 9 ) );
	    tabPane.addTab( Msg.get( "about.application" ), createApplicationTab() );
	    JComponent teamTab = createTeamTab();
	    JComponent systemTab = createSystemTab();
	    // The system tab copies the team tab's preferred size so the long property table does not
	    // make the tab pane, and with it the packed window, grow to fit every row.
	    systemTab.setPreferredSize( teamTab.getPreferredSize() );
	    tabPane.addTab( Msg.get( "about.team" ), teamTab );
	    tabPane.addTab( Msg.get( "about.system" ), systemTab );

	    p.add( tabPane, BorderLayout.CENTER );
		return p;
	}

	/**
	 * @return cid parameter if signed in, "" otherwise
	 */
    private String attemptSignIn()
    {
        // The leading ampersand means the result must follow a URL that already has a query
        // string, as the licence link below does.
        SignInManager mgr = SignInManager.getInstance();
        
        if ( mgr.isSignedIn() )
        {
            return  "&cid=" + AccountManager.getCid( mgr.getUserName(), mgr.getPassword() );
        }
        return "";
    }

    private JComponent createApplicationTab()
	{
		JPanel p = new ControlPanel();
		p.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );
		p.setLayout(new RiverLayout(6, 6));
		
		p.add("hfill", boldText("mileNix " + AlbumBean.getInternalVersion()));
		p.add("br hfill", text("Copyright 2002-2012 Example Software Co."));
		p.add("p hfill", text(Msg.get("about.translationInfo")));

		p.add("p", text(Msg.get("about.freeForNonCommercialUse")));
		
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
		// The licence line and the activation button both reflect the licence state at the time
		// the tab is built.
		p.add("p", text(mgr.isLicenseValid() ? Msg.get("about.licensedTo", mgr.getUserName()) :
		                  Msg.get("ui.unlicensed")));
		if (!mgr.isLicenseValid()) {
		    Action activateLicenseAction = new AbstractAction( Msg.get( "ui.activateLicense" ) ) {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The dialog is disposed first; the sleep below then holds the event thread
                    // for about half a second, and an interrupt only ends the wait early.
                    dispose();

                    try
                    {
                        Thread.sleep( 500 );
                    }
                    catch ( InterruptedException ex )
                    {
                    }

                    // This posts to a later event cycle so the dialog is disposed first. The cast
                    // assumes the dialog's parent is a MileNixFrame and fails otherwise.
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run()
                            {
                                ((MileNixFrame) getParent()).actions.activateLicenseAction.actionPerformed(e);
                            }
                        }
                    );
                }
            };
		    
		    p.add( new JButton( activateLicenseAction ) );
		}
		JLinkLabel licenseInfoLink = new JLinkLabel(Msg.get("ui.licenseInfo"));
		// The link carries a fixed referrer and, when someone is signed in, the account's cid
		// parameter from attemptSignIn.
		licenseInfoLink.setURL(MileNixSite.getInstance().getMileNixLicenseUrl() + "/?referrer=milenixAboutDialog" + 
		                       attemptSignIn());
		p.add( "br", licenseInfoLink );

		p.add("p center", new JLabel(Msg.get("ui.awards") + ":"));
		p.add("br hfill vfill", new JAwardsBadge());
		return p;
	}
	
	private JComponent createTeamTab()
	{
	    JBackgroundPanel p = new JBackgroundPanel();
	    p.setBackground( new Color( 194, 254, 100 ) );
	    p.setBackgroundImage( teamImage.getImage() );
	    
	    p.setLayout( new BorderLayout() );
	    
	    JPanel bottomPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
	    bottomPanel.setOpaque( false );
	    
	    bottomPanel.add( new JLinkLabel( MileNixSite.getInstance().getAboutUsUrl(), Msg.get( "about.moreAboutUs" )) );
        bottomPanel.setBorder( new EmptyBorder( 4, 4, 4, 4 ) );
	    
        p.add( bottomPanel, BorderLayout.SOUTH );
	    
	    return p;
	}

	private JComponent createSystemTab()
	{
	    JPanel p = new JPanel(new BorderLayout());
	    p.setOpaque( false );
	    p.setBorder( BorderFactory.createEmptyBorder( 0, 6, 12, 6 ) );

	    JMapTable table = new JMapTable("Property", "Value");
        // The table is filled from the system properties once, when the dialog is built.
        table.putAll(System.getProperties());
        table.setRowHeight( table.getRowHeight() + 2 );

        
        JScrollPane scrollTable = new JScrollPane( table );

        JPanel insetPanel = new JPanel( new BorderLayout() );
        insetPanel.setOpaque( false );
        insetPanel.setBorder( BorderFactory.createEmptyBorder( 14, 9, 3, 9 ) );
        insetPanel.add(scrollTable, BorderLayout.CENTER);
        
        p.add(insetPanel, BorderLayout.CENTER);

		return p;
	}
	
	private JComponent createBottomPanel()
	{
		JPanel p = new JPanel(new PercentLayout());
		p.setBorder( BorderFactory.createEmptyBorder( 3, 12, 9, 12 ) );

		Action closeAction = new AbstractAction(Msg.get("close"))
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};
		p.add(Box.createGlue(), "*");
		p.add(new JButton(closeAction));
		return p;
	}
	
	private static JLabel text(String text)
	{
		return new JLabel(text);
	}
	
	private static JLabel boldText(String text)
	{
		JLabel label = new JLabel(text);
		// Deriving from the label's own font keeps the look-and-feel face and size and changes
		// only the style.
		label.setFont( label.getFont().deriveFont(Font.BOLD) );
		return label;
	}

	private static JLabel html(String text)
	{
		// Wrapping in html tags makes JLabel render markup, which the header needs for its bold
		// heading and paragraph break.
		return new JLabel("<html>" + text + "</html>");
	}

}
