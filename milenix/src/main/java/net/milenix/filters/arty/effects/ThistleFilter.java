/*
 * Gives an aged, scratched look. The pixels pass through simple tone curves. A texture loaded from
 * the classpath is rotated by a random multiple of 90 degrees and overlay-blended over the whole
 * image at 75 percent, so repeated runs on the same input can differ. If the rotation throws
 * ImagingOpException, the stack trace is printed and the curved image is returned without texture.
 * The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImagingOpException;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jdesktop.swingx.graphics.BlendComposite;

//old, used look with scratches
public class ThistleFilter extends ArtySupport {

    private int[] pixels;

    @Override
    public String getName() {
        return "Thistle";
    }

    @Override
    public String getDescription() {
        return "Antique, used look with scratches";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {
        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);
        
        int[] pixels = getPixels(temp);

        // Rows differ in length and each row runs from 0 to its own end point. The 191 end in the
        // last colorsOut row caps that channel's highlights.
        double[][] colorsIn = {
                {0, 210, 255}, 
                {0, 255}, 
                {0, 255}
        }; 
        double[][] colorsOut = {
                {0, 235, 255}, 
                {0, 255}, 
                {0, 191}
        };
        
        pixels = applyColorCurves(pixels, colorsIn, colorsOut);
 
        temp = setPixels( temp, pixels );
        
        BufferedImage texture = new BufferedImage(temp.getWidth(), temp.getHeight(), temp.getType() );
        try {
            // getResource resolves this name relative to the package of this class. An IOException
            // from reading is rethrown unchecked.
            texture = ImageIO.read(getClass().getResource("texture_old_square.jpg"));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        
        Random generator = new Random(); 
        // nextInt(4) returns 0 to 3, so the loop builds an angle of 0, 90, 180 or 270 degrees. For
        // example, 3 gives 270, which becomes about 4.712 radians.
        int random = generator.nextInt(4);
        double angle = 0.0;
        for( int i = 0; i < random; i++ ) angle += 90.0;
        angle = angle * Math.PI / 180.0;
        
        AffineTransform aff = new AffineTransform();
        // The rotation pivots on the texture's center. The drawImage below scales the rotated
        // result to fill temp whatever its size.
        aff.rotate(angle, texture.getWidth() / 2.0, texture.getHeight() / 2.0);
        BufferedImageOp bio = new AffineTransformOp(aff, AffineTransformOp.TYPE_BILINEAR);
        
        try {
            texture = bio.filter(texture, null);
            
            Graphics2D graphics = temp.createGraphics();

            graphics.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.75f));
            graphics.drawImage(texture, 0, 0, temp.getWidth(), temp.getHeight(), null);
            graphics.dispose();
        } catch (ImagingOpException ex) {
            ex.printStackTrace( System.err );
        }
        
        return temp;
    }
}
