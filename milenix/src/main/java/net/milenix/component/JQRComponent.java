/*
 * Displays a URL as a QR code image with a context menu that opens the URL, copies it or the
 * image, saves the image as PNG, prints it, and offers a keep-open toggle that callers read
 * through isKeepOpen. The image is rebuilt from url each time it is needed: setUrl renders it in
 * the label's colours, while save and print always render black on white.
 */
package net.milenix.component;

import io.nayuki.qrcodegen.QrCode;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.milenix.util.JavaImageSelection;
import net.milenix.util.QR;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class JQRComponent extends JPanel {
	
	/**
	 * Source for every image render and for the open and copy actions; each constructor sets it
	 * through setUrl.
	 */
	String url;
	JLabel qrLabel = new JLabel();
	
	@Icon("16x16/open-in-browser.svg")
	@Text("edit.open")
	Action openUrl = new LambdaAction<>(() -> {
		try {
			// A malformed URL is rethrown unchecked, while an I/O failure while launching the
			// browser is shown in a dialog.
			Desktop.getDesktop().browse(new URI(url));
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	});
	
	@Text("ui.copyURLToClipboard")
	@Icon("16x16/copy.svg")
	Action copyURLToClipboard = new LambdaAction<>(() -> {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection(url), null);
	});
	
	@Text("ui.copyToClipboard")
	@Icon("16x16/copy.svg")
	Action copyToClipboard = new LambdaAction<>(() -> {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Copies the image in the on-screen label colours, unlike save and print.
		clipboard.setContents(new JavaImageSelection(getImage(qrLabel.getForeground(), qrLabel.getBackground())), null);
	});
	
	@Text(value="ui.saveAs", postfix="...")
	Action saveAs = new LambdaAction<>(() -> {
		FileChooser chooser = ChooserFactory.createFileChooser(SwingUtilities.getWindowAncestor(this));
		// Suggests qr-code.png as the default file name.
		chooser.setSelectedFile(new File("qr-code.png"));
		chooser.showSaveDialog(this);

		File selected = chooser.getSelectedFile();
		if (selected != null) {
			try {
				ImageIO.write(getImage(Color.black, Color.white), "png", selected);
				MyDesktop.getDesktop().browseFileDirectory(selected);
			} catch (IOException ex) {
				Debug.showErrorDialog(this, ex);
			}
		}
	});
	
	@Text("print.print")
	@Icon("16x16/printer.svg")
	Action print = new LambdaAction<>(() -> {
		try {
			// Writes a temporary PNG, marked for deletion when the JVM exits, and hands it to
			// Desktop.print.
			File tmpFile = File.createTempFile("qr-code", ".png");
			ImageIO.write(getImage(Color.black, Color.white), "png", tmpFile);
			tmpFile.deleteOnExit();
			Desktop.getDesktop().print(tmpFile);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	});
	
	@Text("ui.keepOpen")
	JCheckBoxMenuItem keepOpenItem = new JCheckBoxMenuItem();
	
	@Text("ui.qrCodePrompt")
	JLabel promptLabel = new JLabel();
	JLabel rightClickLabel = new JLabel();
	
	public JQRComponent() {
		this("");
	}

	public JQRComponent(String url) {
		super(new RiverLayout());
		
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		Msg.setTexts(this);
		Msg.setIcons(this);

		rightClickLabel.setText("(" + Msg.get("ui.rightClickForOptions") + ")");
		// The hint is drawn one point smaller than the default label font.
		rightClickLabel.setFont(rightClickLabel.getFont().deriveFont(rightClickLabel.getFont().getSize2D() - 1f));

		add("center", promptLabel);
		add("br", qrLabel);
		add("br", rightClickLabel);

		qrLabel.setBackground(Color.WHITE);
		qrLabel.setForeground(Color.BLACK);

		JPopupMenu popup = new JPopupMenu();
		popup.add(openUrl);
		popup.add(copyURLToClipboard);
		popup.add(copyToClipboard);
		popup.add(saveAs);
		popup.add(print);
		popup.addSeparator();
		popup.add(keepOpenItem);
		setComponentPopupMenu(popup);

		setUrl(url);
	}
	
	public void setUrl(String url) {
		this.url = url;
		// Could set URL, a short URL or an URL with only the important parts here
		openUrl.putValue(Action.NAME, Msg.get("edit.open") + " " + shortenUrl(url));
		// Renders in the label's colours, which the constructor sets to black on white before
		// calling setUrl.
		qrLabel.setIcon(new ImageIcon(getImage(qrLabel.getForeground(), qrLabel.getBackground())));
		repaint();
	}

	private BufferedImage getImage(Color foreground, Color background) {
		// Encodes url with medium error correction; the colours are passed to QR.toImage as packed
		// RGB ints.
		QrCode qr = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
		return QR.toImage(qr, 6, 2, toInt(background), toInt(foreground));
	}
		
	private static int toInt(Color c) {
		// Packs red, green and blue into 0xRRGGBB and drops alpha; for example, white gives
		// 0xFFFFFF and black gives 0.
		return (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
	}
	
	/**
	 * Cuts the query part for the menu label; for example, "host/page?id=7" becomes "host/page",
	 * and a URL without '?' is returned unchanged.
	 */
	private String shortenUrl(String url) {
		int questionIndex = url.indexOf('?');
		return questionIndex != -1 ? url.substring(0, questionIndex) : url;
	}

	/**
	 * Reports the keep-open menu item's selection; this component does not act on it itself.
	 */
	public boolean isKeepOpen() {
		return keepOpenItem.isSelected();
	}
}
