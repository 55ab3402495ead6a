/*
 * Resizes a BufferedImage with the TwelveMonkeys ResampleOp using a selectable interpolation
 * filter. The Type enum holds each option's display name and ResampleOp filter type, read when the
 * enum initializes. scale() builds a new resampler for the requested size on each call and times
 * the work with a Stopwatch. It prints that timing only when FINER logging is on, and it runs
 * inside a Profiler sample that try-with-resources closes.
 */
package se.dradedex.milenix.scaling;

import com.twelvemonkeys.image.ResampleOp;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import net.milenix.util.Profiler;

import se.dradedex.milenix.MileNix;
import se.dradedex.util.Stopwatch;

public class CustomScaler extends ImageScaler {

    public enum Type {
        STANDARD("Standard"),
        BLACKMAN_BESSEL(ResampleOp.VALUE_INTERPOLATION_BLACKMAN_BESSEL),
        BLACKMAN_SINC(ResampleOp.VALUE_INTERPOLATION_BLACKMAN_SINC),
        LANCZOS(ResampleOp.VALUE_INTERPOLATION_LANCZOS),
        MITCHELL(ResampleOp.VALUE_INTERPOLATION_MITCHELL);

        private String name;
        private int filterType;

        /**
         * STANDARD passes a plain string, so ordinal 0 skips the reflective lookup and keeps
         * filterType at the int default of 0.
         */
        Type(Object interpolation) {
            try {
                name = interpolation.toString();
                if (ordinal() > 0) {
                    // The filter type is read reflectively from the interpolation value
                    Class ipClass = interpolation.getClass();
                    Method m = ipClass.getMethod("getFilterType");
                    // setAccessible lets the invoke succeed even when the value's runtime class is
                    // not accessible from this package.
                    m.setAccessible(true);
                    filterType = (int) m.invoke(interpolation);
                }
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException ex) {
                // A failure here aborts enum initialization, so the first use of Type fails with
                // ExceptionInInitializerError.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public String toString() {
            return name;
        }

        public int getFilterType() {
            return filterType;
        }
    }
    /**
     * New scalers use BLACKMAN_SINC unless another type is given.
     */
    private Type type = Type.BLACKMAN_SINC;

    public CustomScaler() {
    }

    public CustomScaler(Type interpolation) {
        this.type = interpolation;
    }

    public Type getInterpolation() {
        return type;
    }

    public void setInterpolation(Type interpolation) {
        this.type = interpolation;
    }

    @Override
    public BufferedImage scale(Image input, int width, int height) {
        try (Profiler.Sample s = Profiler.profile()) {
            final BufferedImageOp resampler = new ResampleOp(width, height, type.getFilterType());
            Stopwatch sw = new Stopwatch("Scaling to " + width + "x" + height + " using " + type);
            sw.start();
            // The input must really be a BufferedImage, or the cast throws ClassCastException. A
            // null destination lets the op allocate the output image.
            BufferedImage output = (resampler.filter((BufferedImage) input, null));
            if (MileNix.logger.isLoggable(Level.FINER)) {
                sw.print();
            }
            return output;
        }
    }

}
