package se.dradedex.component;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import se.dradedex.util.IO;

/**
 * Use this class for SVG icons that should be loaded from a URL, but still only
 * be loaded when they are first used (deferred loading).
 *
 */
public class DeferredRemoteSVGIcon extends DeferredJSVGIcon {

    private final URL url;

    /**
     * The URL text serves as the name, so the cache key and toString use the URL.
     */
    public DeferredRemoteSVGIcon(URL url) {
        super(DeferredRemoteSVGIcon.class, url.toString());
        this.url = url;
    }

    @Override
    protected byte[] loadIconBytes() throws IOException {
        // Downloads the whole document into memory on first use, on whatever thread asks for the
        // size or the image first.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IO.downloadFile(url, baos);
        return baos.toByteArray();
    }

}
