/*
 * Builds jsoup picture and img elements for one album object from its variable scope and renderer.
 * thumbnails() and closeups() return views that differ only in whether they use thumbnail or
 * closeup variables and renditions. picture() adds a source element with a srcset for each output
 * format that has renditions, then appends img() as the fallback.
 */
package se.dradedex.milenix;

import java.util.List;

import net.milenix.OutputFormat;
import net.milenix.Rendition;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import se.dradedex.util.Scope;

/**
 * Factory for creating some jsoup Elements.
 */
public class ElementFactory {
    
    protected final AlbumObject ao;
    
    public CategorizedElements thumbnails() {
        return new CategorizedElements(true);
    }
    
    public CategorizedElements closeups() {
        return new CategorizedElements(false);
    }
    
    public ElementFactory(AlbumObject ao) {
        this.ao = ao;
    }
    
    public class CategorizedElements {
        
        protected final boolean isThumbs;
        
        CategorizedElements(boolean isThumbs) {
            this.isThumbs = isThumbs;
        }    
        
        public Element picture() {
            Element picture = new Element("picture");
            ImageRenderer renderer = ao.getRenderer();
            Scope vars = ao.getVars();
            // This path is both the img src and the base path passed to buildSrcset.
            String typicalPath = isThumbs ? (String) vars.get("thumbPath") : (String) vars.get("imagePath");
            
            for (OutputFormat format: OutputFormat.values()) {
                List<Rendition> renditions = isThumbs ? renderer.getThumbRenditions(format) : renderer.getCloseupRenditions(format);
                
                // Any iconPath variable suppresses every source element and leaves only the img; a
                // format with no renditions is skipped as well.
                if (!renditions.isEmpty() && vars.get("iconPath") == null) {
                    picture
                        .appendElement("source")
                        .attr("type", format.getMimeType())
                        .attr("srcset", ImageRenderer.buildSrcset(renditions, typicalPath))
                        ;
                }
                
            }
            // Added after the sources, because HTML expects the img to be the last child of
            // picture.
            picture.appendChild(img());
            return picture;
        }
        
        public Element img() {
            Scope vars = ao.getVars();
            String typicalPath = isThumbs ? (String) vars.get("thumbPath") : (String) vars.get("imagePath");
            // Width and height variables must be present, since toString on a missing one throws
            // NullPointerException.
            Object width = isThumbs ? vars.get("thumbWidth") : vars.get("imageWidth");
            Object height = isThumbs ? vars.get("thumbHeight") : vars.get("imageHeight");
           
            // The title is parsed as HTML and reduced to its text for the alt attribute, so any
            // markup in the title is stripped.
            return new Element("img")
                    .attr("src", typicalPath)
                    .attr("width", width.toString())
                    .attr("height", height.toString())
                    .attr("alt", Jsoup.parse((String)vars.get("title")).text())  
                    ;
        }
    }
}
