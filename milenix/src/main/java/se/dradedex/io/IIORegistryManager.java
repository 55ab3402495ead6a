/*
 * Lets the user switch image reader and writer plugins on and off in the default ImageIO registry.
 * A static initializer removes the AVIF plugins on Java runtimes older than 22. It then wraps
 * every registered reader and writer in a selectable entry and exposes the two lists as Swing list
 * models. Unchecking an entry deregisters its plugin and records its class in an exclusion set;
 * checking it again registers it and clears the record. JReadersWritersList shows a model as a
 * checkbox list and saves or restores the unchecked entries as class names.
 */
package se.dradedex.io;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import net.milenix.avif.AVIFImageReaderSpi;
import net.milenix.avif.AVIFImageWriterSpi;
import net.milenix.component.JCheckBoxList;
import net.milenix.component.Selectable;

import se.dradedex.util.PersistentList;
import se.dradedex.util.VersionNumber;

public class IIORegistryManager {    
    private static List<ImageReaderWriterSelectable<ImageReaderSpi>> readerSpis;
    private static List<ImageReaderWriterSelectable<ImageWriterSpi>> writerSpis;
    /**
     * These are live sets, returned as they are by the getters and changed by
     * ImageReaderWriterSelectable.setSelected.
     */
    private static Set<Class<? extends ImageReaderSpi>> excludedReaderSpis = new HashSet<>();
    private static Set<Class<? extends ImageReaderSpi>> excludedWriterSpis = new HashSet<>();

    /** These models can be used to set up GUIs */
    private static AbstractListModel<Selectable<ImageReaderSpi>> readersModel;
    private static AbstractListModel<Selectable<ImageWriterSpi>> writersModel;
    
    static {
        IIORegistry registry=IIORegistry.getDefaultInstance();
        
        // For example, a java.version of 21.0.2 compares below 22, so the AVIF plugins are removed
        // before the lists are built and never appear in them.
        boolean okJava = new VersionNumber(System.getProperty("java.version")).compareTo(new VersionNumber("22")) >= 0; //NOI18N

        // Remove the AVIF SPIs from the registry for Java versions before 22
        if (!okJava) {
            deregisterAVIF(registry);
        }
        
        // The true argument asks the registry for providers in its defined order, so the list
        // shows them in that order.
        Iterator<ImageReaderSpi> it=registry.getServiceProviders(ImageReaderSpi.class,true);
        readerSpis = StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false)
                .map(spi -> new ImageReaderWriterSelectable<>(spi))
                .collect(Collectors.toList());

        Iterator<ImageWriterSpi> it2 = IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class,true);

        writerSpis = StreamSupport.stream(Spliterators.spliteratorUnknownSize(it2, Spliterator.ORDERED), false)
                .map(spi -> new ImageReaderWriterSelectable<>(spi))
                .collect(Collectors.toList());
        
        // The lists are assigned only in this block, so these models fire no change events.
        readersModel = new AbstractListModel<Selectable<ImageReaderSpi>>() {

            @Override
            public int getSize() {
                return readerSpis.size();
            }

            @Override
            public Selectable<ImageReaderSpi> getElementAt(int index) {
                return readerSpis.get(index);
            }
        };

        writersModel = new AbstractListModel<Selectable<ImageWriterSpi>>() {

            @Override
            public int getSize() {
                return writerSpis.size();
            }

            @Override
            public Selectable<ImageWriterSpi> getElementAt(int index) {
                return writerSpis.get(index);
            }
        };
    }
    
    public static Set<Class<? extends ImageReaderSpi>> getExcludedReaderSpis() {
        return excludedReaderSpis;
    }

    /**
     * Both getters return the same field type of set; deselected writers are recorded in
     * excludedWriterSpis.
     */
    public static Set<Class<? extends ImageReaderSpi>> getExcludedWriterSpis() {
        return excludedWriterSpis;
    }

    public static AbstractListModel<Selectable<ImageReaderSpi>> getReadersModel() {
        return readersModel;
    }

    public static AbstractListModel<Selectable<ImageWriterSpi>> getWritersModel() {
        return writersModel;
    }
    
    /* We deregister both SPI's, that is both readers and writers to be on
    the safe side.
    */
    private static void deregisterAVIF(IIORegistry registry) {
        Iterator<ImageReaderSpi> it = registry.getServiceProviders(ImageReaderSpi.class, false);
        while (it.hasNext()) {
            ImageReaderSpi spi = it.next();
            // The exact class comparison leaves a subclass of the AVIF provider registered, and
            // the loop stops after the first match.
            if (spi.getClass() == AVIFImageReaderSpi.class) {
                registry.deregisterServiceProvider(spi);
                break;
            }
        }
        Iterator<ImageWriterSpi> it2 = registry.getServiceProviders(ImageWriterSpi.class, false);
        while (it2.hasNext()) {
            ImageWriterSpi spi2 = it2.next();
            if (spi2.getClass() == AVIFImageWriterSpi.class) {
                registry.deregisterServiceProvider(spi2);
                break;
            }
        }            
    }

    /**
     * Wraps one reader or writer plugin as a checkbox entry whose checked state is tied to its
     * registration in the default registry.
     */
    public static class ImageReaderWriterSelectable <T extends ImageReaderWriterSpi> extends Selectable<T> {

        public ImageReaderWriterSelectable(T object) {
            super(object);
            // Sets the inherited field directly rather than calling setSelected, so wrapping a
            // plugin leaves the registry untouched.
            selected = true;
        }
        
        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                // Checking registers the plugin again with the default registry and drops its
                // class from the matching exclusion set, which is chosen by whether the plugin is
                // a writer.
                IIORegistry.getDefaultInstance().registerServiceProvider(getObject());
                (getObject() instanceof ImageWriterSpi ? excludedWriterSpis : excludedReaderSpis).remove(getObject().getClass());            
            }
            else {
                // We really don't want to enable users to accidentally deselect the com.sun
                // readers and writers, as that would make loading and writing images stop working completely.
                if (!getObject().getPluginClassName().startsWith("com.sun")) {  //NOI18N
                    IIORegistry.getDefaultInstance().deregisterServiceProvider(getObject());
                    (getObject() instanceof ImageWriterSpi ? excludedWriterSpis : excludedReaderSpis).add((Class) getObject().getClass());            
                }
            }
            super.setSelected(selected);
        }
        
        @Override
        public String toString() {
            // The description in the default locale is what the list shows for each entry.
            return getObject().getDescription(Locale.getDefault());
        }
    }
    
    public static class JReadersWritersList<T extends ImageReaderWriterSpi> extends JCheckBoxList<T> implements PersistentList {
    public JReadersWritersList(ListModel<Selectable<T>> dataModel) {
        super(dataModel);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        small();

        setCellRenderer(new CheckBoxCellRenderer<T>() {
             
            @Override
            public Component getListCellRendererComponent(
               JList<? extends Selectable<T>> list, Selectable<T> value, 
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(
                  list, value, index, isSelected, cellHasFocus);
                
                // Rows for com.sun plugins are drawn disabled, matching the rule in setSelected
                // that keeps them registered.
                setEnabled(!value.getObject().getPluginClassName().startsWith("com.sun")); //NOI18N
                return this;
             }
        });
    }

    @Override
    public List<String> getContent() {
        ListModel<Selectable<T>> model = getModel();
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            Selectable<T> e = model.getElementAt(i);
            // Only unchecked entries are saved, so any plugin not named in the saved data starts
            // out checked when the list is restored.
            if (!e.isSelected()) {
                result.add(e.getObject().getClass().getName());
            }
        }
        return result;
    }

    @Override
    public void setContent(List<String> data) {
        // Each saved name unchecks the first entry with that class name, which deregisters it
        // through setSelected. Names with no matching entry are ignored.
        for (String spiName : data) {
            ListModel<Selectable<T>> model = getModel();
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < model.getSize(); i++) {
                Selectable<T> e = model.getElementAt(i);
                if (e.getObject().getClass().getName().equals(spiName)) {
                    e.setSelected(false);
                    break;
                }
            }
        }
    }
        
        @Override
        public String getToolTipText(MouseEvent me) {
            // locationToIndex returns -1 when the model is empty, and in that case no tooltip is
            // shown.
            int index = locationToIndex(me.getPoint());
            if (index > -1) {
                Selectable<T> item = getModel().getElementAt(index);
                return item.getObject().getClass().getName();
            }
            return null;
        }
    }
}
