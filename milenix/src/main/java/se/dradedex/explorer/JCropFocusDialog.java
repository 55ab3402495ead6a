/*
 * Shows an album object's image scaled to fit 800 x 600 with a white cross and circle marking its
 * crop focus. Pressing or dragging the mouse moves the focus, stored as fractions of the drawn
 * image clamped to 0 to 1. OK writes both fractions back as strings into the object's
 * userVariables map and saves it, while Cancel only closes. If the image cannot be loaded, nothing
 * is drawn and clicks are ignored.
 */
package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Shows a theme image large, so its crop focus can be set by clicking or dragging in it. The focus
 * is kept as the user variables xWeight and yWeight (0 to 1) of the image, as the theme image
 * selector of the folder properties keeps it; 0.5 and 0.2 when none are stored.
 */
public class JCropFocusDialog extends JSmartDialog {

    private static final Dimension IMAGE_BOUNDS = new Dimension(800, 600);

    private final AlbumObject ao;
    private float xWeight = 0.5f;
    private float yWeight = 0.2f;
    private Image image;

    private final JComponent imageComponent = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            if (image == null) {
                return;
            }
            Rectangle r = getImageBounds();
            g.drawImage(image, r.x, r.y, r.width, r.height, null);
            // The marker sits at the weight fractions of the drawn image; a 400 x 300 image placed
            // at (100, 50) with weights 0.5 and 0.2 puts it at (300, 110).
            int x = r.x + (int) (r.width * xWeight);
            int y = r.y + (int) (r.height * yWeight);
            g.setColor(Color.white);
            g.drawLine(x - 10, y, x + 10, y);
            g.drawLine(x, y - 10, x, y + 10);
            g.drawOval(x - 6, y - 6, 12, 12);
        }
    };

    public JCropFocusDialog(MileNixContext context, AlbumObject ao) {
        super(context.getFrame(), Msg.get("ui.edit"), true);
        this.ao = ao;
        Map userVars = ao.getProperties().get("userVariables", new LinkedHashMap());
        try {
            // x is parsed first, so when it is missing or malformed, y keeps its default even if
            // it is stored.
            xWeight = Float.parseFloat((String) userVars.get("xWeight"));
            yWeight = Float.parseFloat((String) userVars.get("yWeight"));
        } catch (NullPointerException | NumberFormatException ex) {
        }
        try {
            // An I/O failure leaves image null, which gives the component a 320 x 240 preferred
            // size instead of the image size.
            image = ImageCache.scaleToFit(ao.loadImage(true, IMAGE_BOUNDS), IMAGE_BOUNDS);
        } catch (IOException ex) {
            Debug.showErrorDialog(context.getFrame(), ex);
        }
        imageComponent.setPreferredSize(image != null
                ? new Dimension(image.getWidth(null), image.getHeight(null)) : new Dimension(320, 240));
        MouseAdapter focusSetter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setFocusPoint(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                setFocusPoint(e);
            }
        };
        imageComponent.addMouseListener(focusSetter);
        imageComponent.addMouseMotionListener(focusSetter);
        getContentPane().add(imageComponent);
        registerActions(new AbstractAction(Msg.get("ok")) {
            public void actionPerformed(ActionEvent e) {
                save();
                dispose();
            }
        }, new AbstractAction(Msg.get("cancel")) {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        pack();
    }

    /**
     * The image centred in the component at its own size.
     */
    private Rectangle getImageBounds() {
        // Integer division centres the image, so an image 11 pixels narrower than the component
        // starts at x 5; callers must check image for null first.
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        return new Rectangle((imageComponent.getWidth() - w) / 2, (imageComponent.getHeight() - h) / 2, w, h);
    }

    private void setFocusPoint(MouseEvent e) {
        if (image == null) {
            return;
        }
        Rectangle r = getImageBounds();
        // The mouse point becomes a fraction of the drawn image, clamped so points outside still
        // land on an edge; with the image at x 100 and 400 wide, x 200 gives 0.25 and x 50 gives
        // 0.
        xWeight = Math.max(0f, Math.min(1f, (float) (e.getX() - r.x) / r.width));
        yWeight = Math.max(0f, Math.min(1f, (float) (e.getY() - r.y) / r.height));
        imageComponent.repaint();
    }

    private void save() {
        AlbumObjectProperties aop = ao.getProperties();
        // The map is put back after the change so the properties hold it even when the default was
        // used, and the other user variables are kept.
        Map userVars = aop.get("userVariables", new LinkedHashMap());
        // Stored as strings, the same form the constructor parses.
        userVars.put("xWeight", "" + xWeight);
        userVars.put("yWeight", "" + yWeight);
        aop.put("userVariables", userVars);
        aop.save(false);
    }
}
