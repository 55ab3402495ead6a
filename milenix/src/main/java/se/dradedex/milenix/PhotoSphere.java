/*
 * Reads, writes and removes panorama viewer settings in an image's XMP metadata, and decides
 * whether an album object can be shown as a 360° sphere. Model mirrors the settings as annotated
 * fields, and its read and write methods walk those fields by reflection to move values in and out
 * of an XMPMeta. A photo sphere needs an image twice as wide as it is high whose metadata
 * projection type is equirectangular. addAutoCalculatedFields writes the cropped-area and
 * full-panorama sizes from the image itself, and deleteXmpData strips every property named here.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPProperty;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Objects;

import se.dradedex.util.FileFilters;

public class PhotoSphere {

    public final static String USE_PANORAMA_VIEWER = "UsePanoramaViewer";
    public final static String PROJECTION_TYPE = "ProjectionType";
    public final static String PROJECTION_TYPE_DEFAULT = "equirectangular";
    public final static String POSE_HEADING_DEGREES = "PoseHeadingDegrees";
    public final static String POSE_PITCH_DEGREES = "PosePitchDegrees";
    public final static String POSE_ROLL_DEGREES = "PoseRollDegrees";
    public final static String INITIAL_VIEW_HEADING_DEGREES = "InitialViewHeadingDegrees";
    public final static String INITIAL_VIEW_PITCH_DEGREES = "InitialViewPitchDegrees";
    public final static String INITIAL_VIEW_ROLL_DEGREES = "InitialViewRollDegrees";
    public final static String INITIAL_HORIZONTAL_FOV_DEGREES = "InitialHorizontalFOVDegrees";

    /**
     * Every property read, written or deleted in this class lives under this one namespace, looked
     * up by the name constants declared around it.
     */
    static final String PHOTO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
    public final static String CROPPED_AREA_IMAGE_WIDTH_PIXELS = "CroppedAreaImageWidthPixels";
    public final static String CROPPED_AREA_IMAGE_HEIGHT_PIXELS = "CroppedAreaImageHeightPixels";
    public final static String CROPPED_AREA_LEFT_PIXELS = "CroppedAreaLeftPixels";
    public final static String CROPPED_AREA_TOP_PIXELS = "CroppedAreaTopPixels";
    public final static String FULL_PANO_WIDTH_PIXELS = "FullPanoWidthPixels";
    public final static String FULL_PANO_HEIGHT_PIXELS = "FullPanoHeightPixels";

    /**
     * Holds one image's viewer settings as annotated fields, so read and write can handle every
     * property in one reflective loop. Each field's initial value also serves as its default,
     * which write uses to decide what to store.
     */
    public static class Model {

        /**
         * Kept at runtime because read and write look it up with Field.getAnnotation; value() is
         * the property name within PHOTO_NAMESPACE.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public @interface XMP {
            String value();
        }

        /**
         * Left out of hashCode and equals, so two models that differ only in this flag compare
         * equal.
         */
        @XMP(USE_PANORAMA_VIEWER)
        boolean usePanoramaViewer;
        @XMP(PROJECTION_TYPE)
        String projectionType = "";
        @XMP(INITIAL_HORIZONTAL_FOV_DEGREES)
        double fieldOfView = 70.0;
        @XMP(POSE_HEADING_DEGREES)
        double poseHeading = 0.0;
        @XMP(POSE_PITCH_DEGREES)
        double posePitch = 0.0;
        @XMP(POSE_ROLL_DEGREES)
        double poseRoll = 0.0;
        @XMP(INITIAL_VIEW_HEADING_DEGREES)
        int initialViewHeading = 0;
        @XMP(INITIAL_VIEW_PITCH_DEGREES)
        int initialViewPitch = 0;
        @XMP(INITIAL_VIEW_ROLL_DEGREES)
        int initialViewRoll = 0;

        /**
         * An untouched instance whose field values write compares against; any field still equal
         * to its default here is left out of the metadata.
         */
        private static final Model defaultModel = new Model();

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 59 * hash + Objects.hashCode(this.projectionType);
            hash = 59 * hash + (int) (Double.doubleToLongBits(this.fieldOfView) ^ (Double.doubleToLongBits(this.fieldOfView) >>> 32));
            hash = 59 * hash + (int) (Double.doubleToLongBits(this.poseHeading) ^ (Double.doubleToLongBits(this.poseHeading) >>> 32));
            hash = 59 * hash + (int) (Double.doubleToLongBits(this.posePitch) ^ (Double.doubleToLongBits(this.posePitch) >>> 32));
            hash = 59 * hash + (int) (Double.doubleToLongBits(this.poseRoll) ^ (Double.doubleToLongBits(this.poseRoll) >>> 32));
            hash = 59 * hash + this.initialViewHeading;
            hash = 59 * hash + this.initialViewPitch;
            hash = 59 * hash + this.initialViewRoll;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Model other = (Model) obj;
            // Comparing bit patterns makes NaN equal to NaN and 0.0 different from -0.0, which
            // keeps equals consistent with the doubleToLongBits hashing in hashCode.
            if (Double.doubleToLongBits(this.fieldOfView) != Double.doubleToLongBits(other.fieldOfView)) {
                return false;
            }
            if (Double.doubleToLongBits(this.poseHeading) != Double.doubleToLongBits(other.poseHeading)) {
                return false;
            }
            if (Double.doubleToLongBits(this.posePitch) != Double.doubleToLongBits(other.posePitch)) {
                return false;
            }
            if (Double.doubleToLongBits(this.poseRoll) != Double.doubleToLongBits(other.poseRoll)) {
                return false;
            }
            if (this.initialViewHeading != other.initialViewHeading) {
                return false;
            }
            if (this.initialViewPitch != other.initialViewPitch) {
                return false;
            }
            if (this.initialViewRoll != other.initialViewRoll) {
                return false;
            }
            if (!Objects.equals(this.projectionType, other.projectionType)) {
                return false;
            }
            return true;
        }

        public String getProjectionType() {
            return projectionType;
        }

        public void setProjectionType(String projectionType) {
            this.projectionType = projectionType;
        }

        public double getFieldOfView() {
            return fieldOfView;
        }

        public void setFieldOfView(double fieldOfView) {
            this.fieldOfView = fieldOfView;
        }

        public double getPoseHeading() {
            return poseHeading;
        }

        public void setPoseHeading(double poseHeading) {
            this.poseHeading = poseHeading;
        }

        public double getPosePitch() {
            return posePitch;
        }

        public void setPosePitch(double posePitch) {
            this.posePitch = posePitch;
        }

        public double getPoseRoll() {
            return poseRoll;
        }

        public void setPoseRoll(double poseRoll) {
            this.poseRoll = poseRoll;
        }

        public int getInitialViewHeading() {
            return initialViewHeading;
        }

        public void setInitialViewHeading(int initialViewHeading) {
            this.initialViewHeading = initialViewHeading;
        }

        public int getInitialViewPitch() {
            return initialViewPitch;
        }

        public void setInitialViewPitch(int initialViewPitch) {
            this.initialViewPitch = initialViewPitch;
        }

        public int getInitialViewRoll() {
            return initialViewRoll;
        }

        public void setInitialViewRoll(int initialViewRoll) {
            this.initialViewRoll = initialViewRoll;
        }

        /**
         * Copies each annotated property found in the metadata into its field and leaves fields
         * with no matching property at their current values.
         */
        public void read(XMPMeta meta) throws XMPException {
            // getDeclaredFields also returns the static defaultModel, but it carries no XMP
            // annotation and is skipped.
            for (Field field : getClass().getDeclaredFields()) {
                try {
                    XMP xmp = field.getAnnotation(XMP.class);
                    if (xmp != null) {
                        XMPProperty prop = meta.getProperty(PhotoSphere.PHOTO_NAMESPACE, xmp.value());
                        if (prop != null) {
                            if (field.getType() == double.class) {
                                field.setDouble(this, Double.parseDouble(prop.getValue()));
                            } else if (field.getType() == int.class) {
                                // Integer fields are parsed as doubles and then truncated toward
                                // zero, so a stored "12.7" becomes 12 and "-3.9" becomes -3.
                                field.setInt(this, (int) Double.parseDouble(prop.getValue()));
                            } else if (field.getType() == String.class) {
                                field.set(this, prop.getValue());
                            }
                        }
                    }
                } catch (XMPException | IllegalAccessException | IllegalArgumentException ex) {
                    throw new RuntimeException("For " + field.getName(), ex);
                }
            }
        }

        /**
         * Stores the settings only for an equirectangular projection; for any other projection
         * type it removes all panorama properties instead.
         */
        public void write(XMPMeta meta) throws XMPException {
            if (!projectionType.equals(PROJECTION_TYPE_DEFAULT)) {
                PhotoSphere.deleteXmpData(meta);
            } else {
                try {
                    // Forcing the flag to true makes it differ from the default false, so it is
                    // always written whenever settings are stored.
                    usePanoramaViewer = true;
                    for (Field field : getClass().getDeclaredFields()) {
                        XMP xmp = field.getAnnotation(XMP.class);
                        if (xmp != null) {
                            // Deleting before the comparison means a field set back to its default
                            // leaves no stale property behind.
                            meta.deleteProperty(PhotoSphere.PHOTO_NAMESPACE, xmp.value());
                            // Reads the same-named field of defaultModel for comparison:
                            // fieldOfView 70.0 matches the default and stays absent, 90.0 does not
                            // and is written. projectionType is always written, because it must
                            // equal the default type here and that differs from the model default
                            // "".
                            if (!field.get(this).equals(defaultModel.getClass().getDeclaredField(field.getName()).get(defaultModel))) {
                                // The field value is passed boxed (Boolean, Double, Integer or
                                // String) to setProperty.
                                meta.setProperty(PhotoSphere.PHOTO_NAMESPACE, xmp.value(), field.get(this));
                            }
                        }
                    }
                } catch (XMPException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
                    throw new RuntimeException(ex);
                }

            }
        }
    }

    /**
     * Removes the full set of panorama properties, including the cropped-area and full-pano sizes
     * that Model does not cover. Missing properties are simply not there to remove.
     */
    public static void deleteXmpData(XMPMeta meta) {
        meta.deleteProperty(PHOTO_NAMESPACE, USE_PANORAMA_VIEWER);
        meta.deleteProperty(PHOTO_NAMESPACE, PROJECTION_TYPE);
        meta.deleteProperty(PHOTO_NAMESPACE, POSE_HEADING_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, POSE_PITCH_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, POSE_ROLL_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, INITIAL_VIEW_HEADING_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, INITIAL_VIEW_PITCH_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, INITIAL_VIEW_ROLL_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, INITIAL_HORIZONTAL_FOV_DEGREES);
        meta.deleteProperty(PHOTO_NAMESPACE, CROPPED_AREA_IMAGE_WIDTH_PIXELS);
        meta.deleteProperty(PHOTO_NAMESPACE, CROPPED_AREA_IMAGE_HEIGHT_PIXELS);
        meta.deleteProperty(PHOTO_NAMESPACE, CROPPED_AREA_LEFT_PIXELS);
        meta.deleteProperty(PHOTO_NAMESPACE, CROPPED_AREA_TOP_PIXELS);
        meta.deleteProperty(PHOTO_NAMESPACE, FULL_PANO_WIDTH_PIXELS);
        meta.deleteProperty(PHOTO_NAMESPACE, FULL_PANO_HEIGHT_PIXELS);
    }

    /**
     * Picks the largest power-of-two size that fits inside the image, starting from 8192 wide by
     * 4096 high and halving each side separately. A 6000×3000 image gets 4096×2048, and a
     * 10000×5000 image gets 8192×4096; the image is then passed to engine.scaleToFit with that box
     * and the "ScaleMedium" quality.
     */
    public static BufferedImage scaleToPowerOfTwo(BufferedImage bi, AlbumBean engine) {
        int width = bi.getWidth();
        int height = bi.getHeight();
        int w = 8192;
        int h = 4096;
        while (w > width) {
            w >>= 1;
        }
        while (h > height) {
            h >>= 1;
        }
        // An image already at the chosen power-of-two size is returned as the same instance,
        // without scaling.
        if (w == width && h == height) {
            return bi;
        }
        return engine.scaleToFit(bi, new Dimension(w, h), "ScaleMedium");
    }

    /**
     * Checks shape only, without looking at metadata: an image object whose width is exactly twice
     * its height, so 8000×4000 passes and 8000×4001 does not.
     */
    public static boolean isPotentialPhotoSphere(AlbumObject ao) {
        if (ao.getCategory() == Category.image) {
            try {
                FileFilters.BasicImageInfo info = ao.getImageInfo();
                return (info.width == 2 * info.height);
            } catch (IOException ex) {
            }
        }
        return false;
    }

    /**
     * Needs the 2:1 shape from isPotentialPhotoSphere and an equirectangular projection type in
     * the XMP. A missing XMP manager or a metadata error gives false.
     */
    public static boolean isPhotoSphere(AlbumObject ao) {
        if (!isPotentialPhotoSphere(ao)) {
            return false;
        }
        XmpManager mgr = ao.getXmpManager();
        if (mgr != null) {
            try {
                XMPMeta meta = mgr.getXMPMeta();
                String projectionType = meta.getPropertyString(PHOTO_NAMESPACE, PhotoSphere.PROJECTION_TYPE);
                // Calling equals on the constant also covers a missing property, which gives null
                // and so returns false.
                if (!PROJECTION_TYPE_DEFAULT.equals(projectionType)) {
                    return false;
                }
                return true;
            } catch (XMPException ex) {
            }
        }
        return false;
    }

    /**
     * Describes the image as an uncropped, complete panorama: the cropped area is the whole image
     * at offset 0,0, and the full pano size is the image size. Nothing is written when the object
     * has no XMP manager.
     */
    static void addAutoCalculatedFields(AlbumObject ao, BufferedImage im) throws XMPException {
        int width = im.getWidth();
        int height = im.getHeight();
        XmpManager mgr = ao.getXmpManager();
        if (mgr != null) {
            XMPMeta meta = mgr.getXMPMeta();
            meta.setPropertyInteger(PhotoSphere.PHOTO_NAMESPACE, PhotoSphere.CROPPED_AREA_IMAGE_WIDTH_PIXELS, width);
            meta.setPropertyInteger(PhotoSphere.PHOTO_NAMESPACE, PhotoSphere.CROPPED_AREA_IMAGE_HEIGHT_PIXELS, height);
            meta.setPropertyInteger(PhotoSphere.PHOTO_NAMESPACE, PhotoSphere.CROPPED_AREA_LEFT_PIXELS, 0);
            meta.setPropertyInteger(PhotoSphere.PHOTO_NAMESPACE, PhotoSphere.CROPPED_AREA_TOP_PIXELS, 0);
            meta.setPropertyInteger(PhotoSphere.PHOTO_NAMESPACE, PhotoSphere.FULL_PANO_WIDTH_PIXELS, width);
            meta.setPropertyInteger(PhotoSphere.PHOTO_NAMESPACE, PhotoSphere.FULL_PANO_HEIGHT_PIXELS, height);
        }
    }
}
