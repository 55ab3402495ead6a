/*
 * Builds the Swing tool bar that sits above a WebBrowser: back, forward, reload and stop buttons,
 * a responsive device-size menu, the address bar, and a right-hand group with open-in-browser,
 * phone preview, output folder, upload, a share menu and a local/published view toggle. The
 * constructor wraps the browser's navigation methods in actions, then lays the parts out left to
 * right. The address bar registers listeners on the browser's history, location and load-state
 * properties so that button states and the address text follow the page. updateIconStates is
 * called with a location to switch the share, folder and view-toggle controls between offline and
 * online modes. Field initializers read the explorer and frame from the shared MileNixContext, so
 * both must exist before a tool bar is built.
 */
package net.milenix.browser;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MiddleLayout;
import se.dradedex.component.ShareIcons;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.ToggleAliasAction;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JPhonePreviewer;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.net.NetUtil;
import se.dradedex.util.AliasAction;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * 
 * The browser tool bar
 * 
 *
 */
@SuppressWarnings("serial")
public class BrowserToolBar extends JCleanToolBar {
	/**
	 * Shared context; the field initializers below depend on it, so it must stay declared first.
	 */
	private MileNixContext context=MileNixContext.getInstance();

	@Text("ui.share")
	JMenuButton shareButton=new JMenuButton();

    /**
     * The milenix entry is a plain alias, so unlike the social entries it keeps its own name when
     * disabled.
     */
    Action milenixAction= new AliasAction(
    		context.getExplorer().sharePanel.milenixSharingAction,
    		ShareIcons.milenix);
    
    /**
     * Each social entry uses SocialAction, so its menu label becomes the "not available offline"
     * text while it is disabled.
     */
    Action facebookAction= new SocialAction(
    		context.getExplorer().sharePanel.facebookAction,
    		ShareIcons.facebook);
        
    Action twitterAction= new SocialAction(
    		context.getExplorer().sharePanel.twitterAction,
    		ShareIcons.twitter);
    
    Action tumblrAction= new SocialAction(
    		context.getExplorer().sharePanel.tumblrAction,
    		ShareIcons.tumblr);
    
    Action redditAction= new SocialAction(
    		context.getExplorer().sharePanel.redditAction,
    		ShareIcons.reddit);
    
    Action pinterestAction= new SocialAction(
    		context.getExplorer().sharePanel.pinterestAction,
    		ShareIcons.pinterest);
    
    Action mailAction= new SocialAction(
    		context.getExplorer().sharePanel.emailAction,
    		ShareIcons.email);

    @Icon("16x16/upload.svg")
    Action uploadAction = new AliasAction(context.getFrame().actions.publishAction);
        
    @Text("ui.openFolder")
    @ToolTipText("browser.folder")
    @Icon("16x16/open-folder.svg")
    Action folderAction=new OfflineAction() {
    	// Opens the engine's output directory in the platform file browser; an IOException is only
    	// logged.
    	public void actionPerformed(ActionEvent e) {
            try {
                Tracer.getInstance().trace("open album folder clicked");
                BrowserLauncher.openLocal(context.getFrame().engine.getOutputDir());
            } catch (IOException ex) {
                Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
            }
    	}
    };

    @Text("browser.openexternal")
    @ToolTipText("browser.openexternal")
    @Icon("16x16/open-in-browser.svg")
    Action openExternalAction = new AbstractAction() {
    	public void actionPerformed(ActionEvent e) {
            try {
                // The location is URL-decoded as UTF-8 before it is handed to the system browser,
                // so percent-escapes such as %20 are turned back into characters.
                BrowserLauncher.openURL(URLDecoder.decode(BrowserToolBar.this.browser.getLocation(), "UTF-8"));
            }  catch (IOException ex) {
                Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
            }
    	}
    };

    @Icon("16x16/qr-code.svg")
	@ToolTipText("ui.phonePreviewer")
    Action phonePreviewerAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the phone previewer for the current location; this action is enabled only for
			// http or https locations (see createAddressBar).
			JPhonePreviewer.showDialog(
					browser.getView(),
					MileNixContext.getInstance().getFrame(),
					browser.getLocation());
		}   	
    };

    @Text("ui.localView")
    public ToggleAction localViewAction=new ToggleAliasAction(
    		context.getFrame().actions.viewAlbumAction);

    @Text("ui.publishedView")
    public ToggleAction publishedViewAction=new ToggleAliasAction(
    		context.getFrame().actions.viewRemoteAlbumAction);

    @Text("ui.rotateDevice")
    @Icon("16x16/rotate-device.svg")
    Action rotateDeviceAction = new AbstractAction() {
    	// Swaps the current view's width and height, e.g. a 411x731 view asks for 731x411, and
    	// setScreenSize resizes the window to fit.
    	public void actionPerformed(ActionEvent e) {
    		Dimension br=browser.getView().getSize();
    		setScreenSize(new Dimension(br.height, br.width));
    	}
    };
    
    @ToolTipText("ui.responsive")
    @Icon("16x16/responsive.svg")
    
    JMenuButton responsiveButton = new JMenuButton() {
        {
        	// The button is shown only in windowed preview mode; the check is re-run whenever the
        	// previewMode setting changes.
        	Config.getConfig().bind(
    			"previewMode",
    			pce -> setVisible(
					Config.getConfig().getPreviewMode()==Config.PreviewMode.windowed));
        	menu.setName(Msg.get("ui.responsive"));
        	menu.add(rotateDeviceAction);
        	menu.addSeparator();
        	// A LinkedHashMap keeps the insertion order, so menu items appear in the order listed
        	// here.
        	HashMap<String, Dimension> devices=new LinkedHashMap<String, Dimension>() {{
        		put("Galaxy Note 3", new Dimension(360, 640));
        		put("Nexus 10",	new Dimension(800, 1280));
        		//Mobiles
        		put("Pixel 2", new Dimension(411, 731));
        		put("Pixel 2XL", new Dimension(411, 823));
        		put("iPhone 5SE", new Dimension(320, 568));
        		put("iPhone 6/7/8", new Dimension(375, 667));
        		put("iPhone 6/7/8 Plus", new Dimension(414, 736));
        		put("iPhone X", new Dimension(375, 812));
        		//Tablets
        		put("iPad", new Dimension(768, 1024));
        		put("iPad Mini", new Dimension(768, 1024));
        		put("iPad Pro", new Dimension(1024, 1366));
        		//Laptop
        		put("Laptop with HiDpi Screen", new Dimension(1440, 900));
        		put("Laptop with touch", new Dimension(1280, 950));
        	}};
        	// Each menu item is labelled with its size, e.g. "Pixel 2 (411x731)".
        	for (Map.Entry<String, Dimension> e : devices.entrySet()) {
        		JMenuItem mi=new JMenuItem(
    				e.getKey()+
    				" ("+e.getValue().width+"x"+e.getValue().height+")");
        		// The lambda captures this entry, so each item resizes to its own dimensions.
        		mi.addActionListener(al -> setScreenSize(e.getValue()));
        		menu.add(mi);
        	}
        }
    };

    @Text("ui.viewSource")
    Action viewSourceAction = new AbstractAction() {
    	public void actionPerformed(ActionEvent e) {
    		browser.viewSource();
    	}
    };
    
    @Text("ui.developerTools")
    Action developerToolsAction = new AbstractAction() {
    	public void actionPerformed(ActionEvent e) {
    		browser.openDeveloperTools();
    	}
    };

    private final WebBrowser browser;

    @Text("ui.backward")
    @Icon("16x16/previous.svg")
    final Action backwardAction;

    @Text("ui.forward")
    @Icon("16x16/next.svg")
    final Action forwardAction;

    @Text("ui.reload")
    @Icon("16x16/refresh.svg")
    final Action reloadAction;

    @Text("ui.stop")
    @Icon("16x16/cancel.svg")
    final Action stopAction;

	public BrowserToolBar(WebBrowser browser) {
        this.browser = browser;
        // Navigation actions are built here rather than in field initializers because they need
        // the browser argument.
        backwardAction=new LambdaAction<>(browser::goBack);
        forwardAction=new LambdaAction<>(browser::goForward);
        reloadAction=new LambdaAction<>(ae -> {
            // Holding Alt while reloading bypasses the cache; a null event counts as a plain
            // reload.
            final boolean altDown = ae!=null && (ae.getModifiers()&ActionEvent.ALT_MASK)!=0;
        	if (altDown) {
        		browser.reloadIgnoringCache();
        	} else {
        		browser.reload();
        	}
        });
        stopAction=new LambdaAction<>(browser::stop);
        createActionsToolBar();
        // On Linux the address bar is added directly; elsewhere it is wrapped in MiddleLayout
        // first.
        if (Platform.isLinux()) {
        	add(createAddressBar());
        } else {
        	add(MiddleLayout.wrap(createAddressBar()));
        }
        createRightToolBar();
        Msg.maintainTranslated(this);
	}
    
    /**
     * Resizes the window so the browser view gets the requested size, keeping the space taken by
     * everything else. Example: window 1000x800 and view 980x700 leave 20x100 extra, so asking for
     * 411x731 sets the window to 431x831.
     */
    private void setScreenSize(Dimension dim) {
    	Window win = SwingUtilities.getWindowAncestor(this);
    	Dimension winSize=win.getSize();
    	Dimension browserSize=browser.getView().getSize();
    	int extraWidth=winSize.width-browserSize.width;
    	int extraHeight=winSize.height-browserSize.height;
    	win.setSize(dim.width+extraWidth, dim.height+extraHeight);
    }

    /**
     * The responsive button comes first, then back, forward, reload and stop are added as one
     * group using the first, middle and last positions.
     */
    private void createActionsToolBar() {
    	add(responsiveButton);
        addFirst(new JToolBarButton(backwardAction, false));
        addMiddle(new JToolBarButton(forwardAction, false));
        addMiddle(new JToolBarButton(reloadAction, false));
        addLast(new JToolBarButton(stopAction, false));
    }
    
    private void createRightToolBar() {
        add(new JToolBarButton(openExternalAction, false));
        add(new JToolBarButton(phonePreviewerAction, false));
        add(new JToolBarButton(folderAction, false));
        add(new JToolBarButton(uploadAction, true));
        shareButton.addActions(
        		milenixAction,
        		facebookAction,
        		twitterAction,
        		tumblrAction,
        		redditAction,
        		pinterestAction,
        		mailAction);
    	add(shareButton);
        addSeparator();
        // Local view starts selected; updateIconStates later flips the toggle to match the loaded
        // location.
        localViewAction.setSelected(true);
        add(new JRoundedToggleButtonGroup(
        		localViewAction, publishedViewAction));
    }
    
    private JTextField createAddressBar() {
        final JTextField address = new JSmartTextField("about:blank");
        // Pressing Enter in the field loads its text as typed.
        address.addActionListener(e -> browser.load(address.getText()));
        browser.canGoBackProperty().addListener(
        		(observable, oldValue, newValue) -> backwardAction.setEnabled(newValue));
        browser.canGoForwardProperty().addListener(
        		(observable, oldValue, newValue) -> forwardAction.setEnabled(newValue));
        // Phone preview is enabled only when the location starts with "http" in any case, which
        // covers both http and https.
        browser.locationProperty().addListener(
        		(ChangeListener<String>) (observable, oldValue, newValue) -> 
        			phonePreviewerAction.setEnabled(newValue.toLowerCase().startsWith("http")));
        // Back and forward start disabled until the history properties report otherwise.
        backwardAction.setEnabled(false);
        forwardAction.setEnabled(false);
        browser.stateProperty().addListener(
        		(ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
        			// Reload and stop are mutually exclusive: stop is enabled only while a load is
        			// running, reload at all other times.
        			reloadAction.setEnabled(newValue!=Worker.State.RUNNING);
        			stopAction.setEnabled(newValue==Worker.State.RUNNING);
        	});
        browser.locationProperty().addListener(
        		(ChangeListener<String>) (observable, oldValue, newValue) -> {
        			String loc=newValue;
        			// An empty or null location leaves the address text unchanged; otherwise the
        			// text is taken from the browser's current location.
        			if (loc!=null && loc.length()>0)
        				address.setText(browser.getLocation());					
		});
        return address;
    }
    
    /**
     * Switches controls between local and online mode for the given location. A location that is
     * not a valid URL is ignored, and all states stay as they were.
     */
    void updateIconStates(String location, WebBrowser browser) {
        try {
        	URL url=new URL(location);
			// A URL that NetUtil treats as non-local counts as online: the published view is
			// selected, sharing is possible and the local folder action is disabled.
			boolean online=!NetUtil.isLocal(url);
			publishedViewAction.setSelected(online);
			localViewAction.setSelected(!online);
			shareButton.setEnabled(online);
			shareButton.setToolTipText(online?"":Msg.get("ui.notAvailableOffline"));
			folderAction.setEnabled(!online);
			if (online) {
				MileNixExplorer ax=context.getExplorer();
				String albumURL=(String)ax.getRootFolder().getProperties().get("albumURL");
				// Sharing needs the root folder's albumURL property; without it the share button
				// stays disabled even when online.
				shareButton.setEnabled(albumURL!=null);
				if (albumURL!=null) {
					String title=(String)ax.getRootFolder().getProperties().get("title");
					// If no title property is set, the root folder's name is used instead.
					if (title==null)
						title=ax.getRootFolder().getName();
					ax.sharePanel.updateAlbumInformation(
							albumURL,
							title,
							ax.getRootFolder().getThumbnailPath());
				}
			}
		} catch (MalformedURLException e) {}
	}

    /**
     * Alias action whose name reads as "not available offline" while disabled, used for the social
     * share entries.
     */
    private class SocialAction extends AliasAction {
	
    	public SocialAction(Action target, javax.swing.Icon icon) {
			super(target, icon);
		}
    	
		@Override
		public void setEnabled(boolean newValue) {
			boolean oldValue=isEnabled();
			super.setEnabled(newValue);
			if (newValue!=oldValue) {
				// The property change is fired with "" as the old value so listeners relabel their
				// menu items whenever the enabled state flips.
				firePropertyChange("Name", "", getValue("Name"));
			}
		}
		
		@Override
		public Object getValue(String key) {
			if (key.equals(Action.NAME) && !isEnabled())
				return Msg.get("ui.notAvailableOffline");
			return super.getValue(key);
		}

    }
	
	/**
	 * Action whose tooltip becomes "not available online" while disabled; folderAction relies on
	 * this when the page is online.
	 */
	abstract class OfflineAction extends AbstractAction {
		public OfflineAction() {
			super();
		}

		public OfflineAction(javax.swing.Icon icon) {
			super(null, icon);
		}

		@Override
		public void setEnabled(boolean newValue) {
			boolean oldValue=isEnabled();
			super.setEnabled(newValue);
			if (newValue!=oldValue) {
				// Fires a tooltip change so buttons refresh their tooltip text when the enabled
				// state flips.
				firePropertyChange(Action.SHORT_DESCRIPTION, "", getValue(Action.SHORT_DESCRIPTION));
			}
		}
		
		@Override
		public Object getValue(String key) {
			if (key.equals(Action.SHORT_DESCRIPTION) && !isEnabled())
				return Msg.get("ui.notAvailableOnline");
			return super.getValue(key);
		}
	}
}
