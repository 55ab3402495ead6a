/*
 * Contract for components whose content is saved and restored as strings.
 */
package se.dradedex.util;

import java.util.List;

public interface PersistentList {
    public List<String> getContent();

    public void setContent(List<String> list);
}
