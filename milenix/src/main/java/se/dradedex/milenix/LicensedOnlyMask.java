/*
 * Lays a translucent overlay on the settings window's popup layer that paints a tiled, angled text
 * watermark. It shows while no valid license exists and a tab other than the general panel is
 * selected. The rendered image is cached behind a weak reference and rebuilt when memory reclaims
 * it or the layered pane is resized. Visibility is recomputed on license changes and on tab
 * changes.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import net.milenix.filters.TextFilter;

import se.dradedex.util.LaF;

public class LicensedOnlyMask extends JComponent {

	/**
	 * A weak reference lets the full-window image be reclaimed. paintComponent then renders it
	 * again.
	 */
	WeakReference<BufferedImage> buf;
	TextFilter tf = new TextFilter();

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage bi = buf != null ? buf.get() : null;
		if (bi == null) {
			// Sized to the component's current bounds, into which the text filter draws the tiled
			// message.
			bi = getGraphicsConfiguration().createCompatibleImage(getWidth(), getHeight(), Transparency.TRANSLUCENT);
			tf.setText(Msg.get("ui.licensedOnlyMask")+" ");
			tf.filter(bi, new HashMap<>());
			buf = new WeakReference<>(bi);
		}
		g.drawImage(bi, 0, 0, null);
	}

	public LicensedOnlyMask(JSettingsWindow owner) {
		tf.setSize(30);
		tf.setStrengthPercent(7);
		tf.setAngle(30);
		tf.setMargin(23);
		tf.setTile(true);
		tf.setAntialias(false);
		tf.setRowOffsetPercent(30);
		tf.setColor(LaF.isDark() ? Color.white : Color.black);
		setBounds(owner.getLayeredPane().getBounds());
		owner.getLayeredPane().addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				setBounds(owner.getLayeredPane().getBounds());
				// Dropping the cache makes the next paint render at the new size.
				buf = null;
			}
		});
		owner.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
		owner.getLayeredPane().validate();
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
		// The same test as shouldShow, applied once at construction.
		setVisible(!mgr.isLicenseValid() && owner.buttonBarPane.getSelectedComponent() != owner.generalPanel);
		mgr.addPropertyChangeListener("licenseValid", pce -> {
			setVisible(shouldShow(owner));
		});
		owner.buttonBarPane.addChangeListener(ce -> {
			setVisible(shouldShow(owner));
		});
	}

	private boolean shouldShow(final JSettingsWindow owner) {
		LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
		return !mgr.isLicenseValid() && owner.buttonBarPane.getSelectedComponent() != owner.generalPanel;
	}
}
