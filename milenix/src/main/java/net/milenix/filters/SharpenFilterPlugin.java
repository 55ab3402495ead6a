package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import se.dradedex.milenix.AlbumBean;

/**
 * Sharpens the image by an amount from 0 to 100, with the sharpening of the album's image scaling.
 */
public class SharpenFilterPlugin extends AbstractImageFilter {

    private int amount = 25;

    public SharpenFilterPlugin() {
        super("sharpen");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isPrescale() {
        return false;
    }

    @Override
    protected void addControls(JPanel panel) {
        addSlider(panel, "amount", 0, 100, amount, v -> amount = v);
    }

    public BufferedImage renderImage(BufferedImage bi) {
        return AlbumBean.getSharpenOperation(amount).filter(toIntRGB(bi), null);
    }
}
