package net.milenix.filterManager;

import java.io.Serializable;

import javax.swing.Icon;

/**
 * Describes a filter plug-in: the name and icon shown in the edit tools, and the description,
 * author, version, help and other notes shown in the filter's info dialog.
 */
public class FilterProperties implements Serializable {

    private String shortName = "";
    private Icon icon;
    private String description = "";
    private String author = "";
    private String version = "";
    private String help = "";
    private String other = "";

    public FilterProperties() {
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }
}
