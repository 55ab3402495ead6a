/*
 * Shows the signed-in user's online storage in a status bar: a storage label, a meter that writes
 * usage and quota over a coloured fill bar, an upgrade link, and a spinner shown while a refresh
 * runs. setStatus reads the "usage" and "quota" entries of an AccountStatus and passes them
 * through setValues to the meter, which formats the text and paints a bar shading from green
 * through yellow to red as usage nears the quota. Three actions read sign-in state from
 * SignInManager: upgrade opens a web page, goto-site opens the user's page, and update fetches a
 * new status on a SwingWorker and feeds it back into setStatus. The meter's popup menu and left
 * click reach these actions, and showing the meter starts a short fade-in.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Panel displaying account used, total, etc
 */
public class JAccountStatusPanel extends JComponent
{
    /**
     * One 11-point font shared by the storage label, the upgrade link and the meter's text.
     */
    private static final Font panelFont = new Font( "SansSerif", Font.PLAIN, 11 );

    final MileNixContext context;
    private AccountManager.AccountStatus accountStatus;
    
    public JAccountStatusPanel( MileNixContext context ) {
        this.context = context;
        
        // The meter is built here rather than at its declaration so the field initialisers for the
        // label, spinner and actions have already run; its init puts those actions in its popup
        // and adds the storage label to itself.
        meter = new JAccountStatusMeter();

        Msg.maintainTranslated( this );

        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );

        mileNixStorageLabel.setFont( panelFont );
        
        upgradeStorageLink.setFont( panelFont );
        // Clicking the link runs the same upgrade action that the meter's popup offers.
        upgradeStorageLink.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    upgradeStorageAction.actionPerformed( e );
                }
            } );

        updateSpinner.setVisible( false );
        
        // BoxLayout on the X axis lays these out left to right in the order added.
        add( updateSpinner );
        // This moves mileNixStorageLabel out of the meter, which added it first, because a
        // component has only one parent.
        add( mileNixStorageLabel );
        add( meter );
        add( Box.createHorizontalStrut( 6 ) );
        add( upgradeStorageLink );
        add( Box.createHorizontalStrut( 6 ) );
    }

    @Override
    public void setVisible( boolean visible )
    {
        // Forwarding to the meter restarts its fade-in each time the panel is shown.
        super.setVisible( visible );
        meter.setVisible( visible );
    }

    public void setStatus( AccountManager.AccountStatus accountStatus )
    {
        this.accountStatus = accountStatus;

        // Both values arrive as strings; one that is not a whole number makes new Long throw
        // NumberFormatException out of this method.
        String usage = accountStatus.get( "usage" );
        String quota = accountStatus.get( "quota" );

        // If either entry is missing both become null, so the meter shows -- for both and draws no
        // fill bar.
        if ( usage != null && quota != null )
        {
            setValues( new Long( usage ), new Long( quota ) );
        }
        else
        {
            setValues( null, null );
        }
    }
    
    public AccountManager.AccountStatus getStatus() {
    	return accountStatus;
    }
    
    private void setValues( Long used, Long quota )
    {
        meter.used = used;
        meter.quota = quota;
        // setTexts refreshes the numbers in the label, and repaint redraws the bar for the new
        // ratio.
        meter.setTexts();
        
        repaint();
    }

    @Text(value = "ui.mileNixStorage", postfix = ":  ")
    private JLabel mileNixStorageLabel = new JLabel();
    @Text("ui.upgrade")
    @ToolTipText("ui.upgradeStorage")
    private JLinkLabel upgradeStorageLink =
                                        new JLinkLabel( "", "" );
    private JProgressSpinner updateSpinner = new JProgressSpinner( 16 );

    @ToolTipText("ui.gotojAlbumPage")
    private JAccountStatusMeter meter;

    @Text( "ui.upgradeStorage" )
    Action upgradeStorageAction = new AbstractAction() {
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    SignInManager mgr = SignInManager.getInstance();
                    
                    String userName = mgr.getUserName();
                    // With nobody signed in the action does nothing.
                    if ( userName == null )
                        return; // XXX Better error handling
                    
                    String upgradeURL = 
                        MileNixSite.getInstance().getMyMileNixUpgradeUrl() + 
                                  "/?referrer=milenixStatusBar&cid=" + 
                                  AccountManager.getCid( userName, mgr.getPassword() );

                    BrowserLauncher.openURL( upgradeURL );
                }
                catch ( IOException ex )
                {
                    // An IOException from launching the browser is shown in an error dialog over
                    // this panel.
                    Debug.showErrorDialog( JAccountStatusPanel.this, ex );
                }
                
            }
        };

    @Text( "edit.update" )
    Action updateAction = new AbstractAction() {
            public void actionPerformed( ActionEvent e )
            {
                // The action stays disabled until done() runs, so repeated clicks cannot start a
                // second fetch while one is in flight.
                if ( ! isEnabled() )
                		return;

                setEnabled( false );

                updateSpinner.setVisible( true );
                
                // doInBackground runs on a worker thread and done on the event thread, so
                // setStatus and the spinner are touched only from the event thread.
                new SwingWorker<AccountManager.AccountStatus, Object>() {
                    @Override
                    protected AccountManager.AccountStatus doInBackground() throws Exception
                    {
                        SignInManager mgr = SignInManager.getInstance();
                        if ( ! mgr.isSignedIn() )
                        {
                            // This exception reaches done() wrapped in an ExecutionException and
                            // is shown there in an error dialog.
                            throw new RuntimeException( "Not signed in" );
                        }
                        
                        return AccountManager.getMilenixAccountQuota( mgr.getUserName(), mgr.getPassword() );
                    }

                    @Override
                    protected void done()
                    {
                        try
                        {
                            AccountManager.AccountStatus status = get();
                            setStatus( status );
                        }
                        catch ( InterruptedException ex )
                        {
                        }
                        catch ( ExecutionException ex )
                        {
                            // Unwrapping the cause shows the real error, such as the not-signed-in
                            // message, rather than the wrapper.
                            Debug.showErrorDialog( JAccountStatusPanel.this, ex.getCause() );
                        }
                        
                        // Reached after success and after either caught failure, so the action is
                        // re-enabled and the spinner hidden in those cases.
                        updateAction.setEnabled( true );
                        updateSpinner.setVisible( false );
                    }
                }.execute();
            }
        };

    Action gotoSiteAction = new AbstractAction() {
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    SignInManager mgr = SignInManager.getInstance();
                    
                    String userName = mgr.getUserName();
                    if ( userName == null )
                        return; // XXX Better error handling
                    
                    // The user's page is the home URL plus /users/ and the user name, followed by
                    // the same referrer and cid parameters as the upgrade link.
                    String siteURL = MileNixSite.getInstance().getHomeUrl() + "/users/" + userName + 
                                  "/?referrer=milenixStatusBar&cid=" + 
                                  AccountManager.getCid( userName, mgr.getPassword() );
                    
                    BrowserLauncher.openURL( siteURL );
                }
                catch ( IOException ex )
                {
                    Debug.showErrorDialog( JAccountStatusPanel.this, ex );
                }
            }
        };


    
    private class JAccountStatusMeter extends JComponent implements Multilingual
    {
        private JLabel accountStatusLabel = new JLabel();
        /**
         * Null means unknown and is shown as --; setValues sets both together.
         */
        private Long used = null;
        private Long quota = null;
        private DecimalFormat formatter = new DecimalFormat( "0.0" );
        /**
         * Volatile because the animator thread writes it while paintComponent reads it on the
         * event thread.
         */
        private volatile float alpha = 1;

        public JAccountStatusMeter()
        {
            init();
        }
            
        private void init()
        {
            Msg.maintainTranslated( this );

            JPopupMenu popupMenu = new JPopupMenu();

            popupMenu.addPopupMenuListener( new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                {
                    // The entry is relabelled each time the popup opens. It is enabled only when
                    // the signed-in user matches a known mileNix account.
                    String userName = SignInManager.getInstance().getUserName();
                    if ( userName != null )
                    {
                        AccountProfile account = AccountManager.getInstance().findMileNixAccountByUserName( userName );

                        if ( account != null )
                        {
                            gotoSiteAction.setEnabled( true );
                            gotoSiteAction.putValue( Action.NAME, Msg.get( "share.gotoURL" ) + " " + account.getFtpServer() );
                            return;
                        }
                    }
                    
                    gotoSiteAction.setEnabled( false );
                    gotoSiteAction.putValue( Action.NAME, "No account activated" );
                }

                @Override
                public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                {
                }

                @Override
                public void popupMenuCanceled( PopupMenuEvent e )
                {
                }
            } );
            
            popupMenu.add( gotoSiteAction );
            popupMenu.add( upgradeStorageAction );
            popupMenu.addSeparator();
            popupMenu.add( updateAction );

            // setComponentPopupMenu lets Swing open the menu on the platform's popup trigger, so
            // the listener above relabels the entry before each showing.
            setComponentPopupMenu( popupMenu );

            addMouseListener( new MouseListener() {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    if ( e.getButton() == MouseEvent.BUTTON1 )
                    {
                        // Calling actionPerformed directly skips the action's enabled flag, so a
                        // left click tries to open the user's page even when the popup would show
                        // that entry disabled.
                        gotoSiteAction.actionPerformed( null );
                    }
                }

                @Override
                public void mousePressed( MouseEvent e )
                {
                }

                @Override
                public void mouseReleased( MouseEvent e )
                {
                }

                @Override
                public void mouseEntered( MouseEvent e )
                {
                    setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
                }

                @Override
                public void mouseExited( MouseEvent e )
                {
                    setCursor(Cursor.getDefaultCursor() );
                }
            } );
        
            accountStatusLabel.setFont( panelFont );
            setTexts();
            
            setLayout( new BorderLayout() );
            setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 4 ) );

            updateSpinner.setVisible( false );
            add( mileNixStorageLabel, BorderLayout.WEST );
            add( accountStatusLabel, BorderLayout.CENTER );
        }

        private void setTexts()
        {
            // Both figures are formatted before the lookup; with no data the message receives --
            // twice.
            accountStatusLabel.setText( Msg.get( "publish.quotaInfo", formatUsed(), formatQuota() ) );
        }

        /**
         * Usage is divided by 1024 in floating point and kept to one decimal, e.g. 1536 becomes
         * 1.5.
         */
        private String formatUsed()
        {
            if ( used == null )
                return "--";
            else
                return formatter.format( used.floatValue() / 1024 );
        }

        /**
         * The quota uses integer division and drops the remainder, e.g. 10752 becomes 10 rather
         * than 10.5.
         */
        private String formatQuota()
        {
            if ( quota == null )
                return "--";
            else
                return "" + ((long ) quota) / 1024;
        }

        /**
         * Showing resets alpha to 0 before the component becomes visible, so the first paint is
         * fully transparent rather than a flash at full opacity.
         */
        public void setVisible( boolean visible )
        {
            if ( visible ) 
            {
                alpha = 0;
            }
            
            super.setVisible( visible );

            if ( visible )
            {
                // A new thread per showing raises alpha by 0.08 every 30 ms; after 13 steps it
                // reaches about 1.04 and the loop ends, roughly 0.4 s in all. An interrupt stops
                // the fade part way.
                new Thread( "animator" ) {
                    public void run()
                    {
                        try
                        {
                            alpha = 0;
                            while ( alpha <= 1 )
                            {
                                sleep( 30 );
                                repaint();
                                
                                alpha += 0.08f;
                            }
                        }
                        catch ( InterruptedException ex )
                        {
                        }
                    }
                }.start();
            }
        }

        @Override
        protected void paintComponent( Graphics graphics )
        {
            Graphics2D g = (Graphics2D ) graphics;

            float a = alpha;
            // Clamping is needed because the animator overshoots past 1, and
            // AlphaComposite.getInstance throws IllegalArgumentException outside 0 to 1.
            if ( a < 0 )
                a = 0;
            else if ( a > 1 )
                a = 1;
            
            AlphaComposite composite = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, a );
            g.setComposite( composite );
            // The cyclic gradient shades from white to a darker grey over 8 pixels and back,
            // repeating down the component.
            g.setPaint( new GradientPaint( new Point( 0, 0 ), Color.white, 
                                          new Point( 0, 8 ), Color.white.darker(), true ) );

            g.fillRect( 0, 0, getWidth(), getHeight() );

            if ( used != null && quota != null )
            {
                float ratio;
                try
                {
                    // Float division does not throw: a zero quota with some usage gives infinity,
                    // which the clamp turns into a full bar. Usage 750 of 1000 gives 0.75.
                    ratio = used.floatValue() / quota.floatValue();
                    if ( ratio > 1 )
                        ratio = 1;

                    Color c = rainbow( ratio );

                    g.setPaint( new GradientPaint( new Point( 0, 0 ), c,
                                                  new Point( 0, 8 ), darker( c ), true ) );

                    // The bar covers that share of the width, e.g. 0.75 of 200 pixels fills 150.
                    g.fillRect( 0, 0, (int ) (getWidth() * ratio), getHeight() );
                }
                catch ( ArithmeticException ex )
                {
                }
            }

            g.setColor( SystemColor.controlShadow );
            g.drawLine( 0, 0, getWidth(), 0 );
            g.setColor( SystemColor.controlShadow );
            g.drawLine( 0, getHeight()-1, getWidth(), getHeight()-1 );

            super.paintComponent( g );
        }

        public void languageUpdated()
        {
            setTexts();
        }
    }

    /**
     * Ratios below 0.5 stay plain green. Above that, 0.5 to 1 is stretched to 0 to 1, whose first
     * half blends green into yellow and second half yellow into red; e.g. 0.625 maps to 0.25 for
     * an even green-yellow mix, 0.75 gives yellow and 1 gives red.
     */
    private static Color rainbow( float ratio )
    {
        Color green = new Color( 0, 180, 0, 100 );
        // Yellow keeps 70% of its opacity (alpha 178) and red 20% (alpha 51), so the bar stays
        // translucent over the white gradient.
        Color yellow = dilute( Color.yellow, 0.3f );
        final Color red = dilute( Color.red, 0.8f );

        final float threshold = 0.5f;
        
        if ( ratio < threshold )
        {
            return green;
        }

        ratio = (ratio - threshold) / (1 - threshold);

        if ( ratio < 0.5 )
        {
            return mix( green, yellow, ratio * 2 );
        }
        else
        {
            return mix( yellow, red, (ratio - 0.5f) * 2 );
        }
    }

    private static Color mix( Color c1, Color c2, float balance )
    {
        // Each channel, alpha included, is interpolated linearly and truncated: balance 0 gives c1
        // and 1 gives c2. Green (0,180,0,100) mixed with the diluted yellow (255,255,0,178) at 0.5
        // gives (127,217,0,139).
        float invBal = 1 - balance;
        return new Color( (int ) (c1.getRed() * invBal + c2.getRed() * balance),
                         (int ) (c1.getGreen() * invBal + c2.getGreen() * balance),
                         (int ) (c1.getBlue() * invBal + c2.getBlue() * balance),
                         (int ) (c1.getAlpha() * invBal + c2.getAlpha() * balance) );
    }
    
    private static Color dilute( Color c, float amount )
    {
        // amount is the share of opacity removed, e.g. 0.3 on an opaque colour leaves alpha 178.
        return new Color( c.getRed(), c.getGreen(), c.getBlue(), 
                         (int ) (c.getAlpha() * (1-amount)) );
    }

    private static Color darker( Color c )
    {
        final float FACTOR = 0.6f;
        // RGB is scaled to 60% and alpha set to 150 whatever the input's alpha, e.g. (255,255,0)
        // becomes (153,153,0,150).
        return new Color( (int ) (c.getRed() * FACTOR),
                         (int ) (c.getGreen() * FACTOR),
                         (int ) (c.getBlue() * FACTOR),
                         150 );
    }
}
