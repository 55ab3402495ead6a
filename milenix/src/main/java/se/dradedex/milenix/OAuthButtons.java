/*
 * Builds a Swing panel with one button per OAuth service listed by the site's XML reply. init
 * fetches the service list for the configured language with jsoup, adds the "or" separator only
 * when at least one service is returned, and stacks the buttons in a single-column grid. Each
 * button hands its OAuthService to the consumer set through onClick. Any failure while fetching or
 * building is printed to standard error and leaves the panel with whatever was added before it.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import se.dradedex.component.DeferredJSVGIcon;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.MarginIcon;

class OAuthButtons extends JPanel {
    private final JSmartSeparator orSeparator = new JSmartSeparator(Msg.get("ui.or"), 1);
    private Consumer<OAuthService> onClick;

    public OAuthButtons() {
        super(new BorderLayout(0, 4));

        init();
    }

    public void onClick(Consumer<OAuthService> consumer) {
        // The consumer is read when a button is clicked, so it can be set after construction.
        onClick = consumer;
    }

    private void init() {
        try {
            String urlString = MileNixSite.getInstance().getOAuthServicesUrl() + "?lang=" + Config.getConfig().getLanguage();
            Document doc = Jsoup.connect(urlString).parser(Parser.xmlParser()).get();
            Elements services = doc.select("reply > service");
            if (services.size() > 0) {
                add(orSeparator, BorderLayout.NORTH);
            }

            JComponent box = new JPanel(new GridLayout(services.size(), 1, 0, 4));
            for (Element s : services) {
                // The icon URL comes from the service's icon attribute; a cast failure or bad URI
                // ends the loop through the catch below.
                DeferredJSVGIcon icon = (DeferredJSVGIcon)Icons.get(new URI(s.attr("icon")).toURL());
                icon.setIconSize(20, 20);
                OAuthService service = new OAuthService(
                    s.attr("name"),
                    s.attr("text"),
                    icon,
                    s.attr("url"));
                JButton serviceButton = new JButton(service.text, new MarginIcon(3, icon));
                // service is a fresh final local per iteration, so each button reports its own
                // service.
                serviceButton.addActionListener(ae -> onClick.accept(service));
                box.add(serviceButton);
            }
            add(box, BorderLayout.CENTER);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    public static class OAuthService {
        public final String name;
        public final String text;
        private final Icon icon;
        public final String url;
        
        public OAuthService(String name, String text, Icon icon, String url) {
            this.name = name;
            this.text = text;
            this.icon = icon;
            this.url = url;
        }

        /**
         * Opens the service URL in the default browser with the given state appended as a state
         * query parameter.
         */
        public void browse(String state) throws IOException {
            try {
                Desktop.getDesktop().browse(new URI(url + "?state=" + state));
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex); // Shouldn't happen
            }
        }
    }
}
