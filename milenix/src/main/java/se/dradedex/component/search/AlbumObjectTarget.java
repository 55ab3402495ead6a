/*
 * Wraps each descendant of the album explorer's current folder as a search target. The nested
 * Provider streams those descendants in parallel and builds one target per object. The constructor
 * fixes two strings: path, used for filtering, which carries the full metadata text, and
 * visiblePath, shown in the list, where the metadata is stripped of tags and cut to 60 characters.
 * Opening a target makes the album explorer go to the object's path from the root.
 */
package se.dradedex.component.search;

import java.awt.event.InputEvent;
import java.util.stream.Stream;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.StringUtil;

/**
 * A search widget target for an AlbumObject of the current project.
 *
 */
public class AlbumObjectTarget implements Target
{

    private String path;
    private String visiblePath;
    private final AlbumObject ao;

    /**
     * Provides targets for the descendants of the current folder.
     *
     */
    public static class Provider implements TargetProvider
    {

        @Override
        public Stream<Target> getTargets()
        {
            AlbumObject currentFolder = MileNixContext.getInstance().getFrame().albumExplorer.getCurrentFolder();
            String prefix = Msg.get("ui.currentProject") + " - ";
            // A null child list yields an empty stream, and the descendants are not walked.
            if (currentFolder.getChildren(false) != null)
            {
                // Read once and passed to every constructor, so all targets built from this stream
                // agree on whether metadata is appended.
                boolean indexMetadata = Config.getConfig().isIndexMetadata();
                // Excluded and hidden descendants are included through the options, while objects
                // for which isUnderView is true are dropped before the parallel stage.
                Stream<AlbumObject> stream = currentFolder.getDescendants(IncludeOption.EXCLUDED, IncludeOption.HIDDEN)
                        .filter((ao) -> !ao.isUnderView())
                        .parallelStream();
                if (Config.getConfig().isIndexMetadata())
                {
                    // Touches each object's XMP manager inside the parallel stage, before the
                    // constructor reads title, comment and keywords.
                    stream = stream.peek(ao -> ao.getXmpManager());
                }
                return stream
                        .map(ao -> new AlbumObjectTarget(ao, indexMetadata, prefix));
            }
            else
            {
                return Stream.empty();
            }
        }
    }

    private AlbumObjectTarget(AlbumObject ao, boolean indexMetadata, String prefix)
    {
        this.ao = ao;
        // Both strings start as the prefix followed by the path from the root; the metadata branch
        // below then extends them differently.
        visiblePath = path = prefix + ao.getPathFromRoot();
        if (indexMetadata)
        {
            String title = ao.getTitle();
            String comment = ao.getComment();
            String keywords = ao.getKeywords();
            String meta = StringUtil.concat("|", title, comment, keywords);
            // The shown text gets the tag-stripped, trimmed and limited metadata, while path keeps
            // all of it, so a filter still matches words beyond the 60 visible characters.
            visiblePath += ": " + trim(meta);
            path += ": " + meta;
        }
    }

    /**
     * Strips tags, trims surrounding whitespace, then limits the result to 60 characters.
     */
    String trim(String text)
    {
        return StringUtil.limit(StringUtil.stripTags(text)
                .trim(), 60);
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return visiblePath;
    }

    @Override
    public void open(InputEvent ie)
    {
        MileNixExplorer albumExplorer = MileNixContext.getInstance().getFrame().albumExplorer;
        // The input event is ignored; navigation uses only the object's path from the root.
        albumExplorer.gotoPath(ao.getPathFromRoot());
    }

}
