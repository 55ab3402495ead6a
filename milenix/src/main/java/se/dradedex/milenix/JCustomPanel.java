/*
 * A base panel for custom skin settings that moves values between its named child components and
 * the current AlbumObject's properties. setAlbumObject saves the components into the old object,
 * switches objects, and then loads from the new one. On the first load it takes a snapshot of the
 * components' starting values and registers as an edit listener; later loads restore that snapshot
 * before applying the object's values. When the skin changes, the panel removes its tab and its
 * edit listener from the edit panel.
 */
package se.dradedex.milenix;

import java.awt.SystemColor;
import java.util.Map;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.PropertyBinder;

/**
 * @exclude
 * Super class for custom/javascript JPanels.
 * <p>
 * Automatically create UI binding for all components having a named attribute.
 * Skins that have custom configurations should be derived from this class
 * to get UI binding.
 *
 */
public class JCustomPanel extends ControlPanel implements EditListener
{
    protected MileNixContext context;
    protected PluginContext pc;
    protected EditPanel editPanel;
    /**
     * Null until the first initUI call; after that it holds the components' starting values.
     */
    private Map initiatedValues;
    protected AlbumObject currentAO;

    public JCustomPanel(MileNixContext context)
    {
        this.context = context;
        this.pc = context.getPluginContext();

        editPanel = pc.getEditPanel();

        setBackground(SystemColor.text);
        setOpaque(true);

        context.getFrame().addMileNixListener(new MileNixAdapter()
        {
            @Override
            public void skinChanged(MileNixEvent e)
            {
                editPanel.removeCustomTab(JCustomPanel.this);
                editPanel.removeEditListener(JCustomPanel.this);
            }
        });

    }

    public void setAlbumObject(AlbumObject ao)
    {
        // The save must come before currentAO changes, or the edits would be written into the new
        // object.
        saveUI();
        currentAO = ao;
        loadUI();
    }

    private void initUI()
    {
        if (initiatedValues == null)
        {
            initiatedValues = PropertyBinder.getProperties(this);
            editPanel.addEditListener(this);
        }
        else
        {
            // Restores the starting values taken on the first call before the new object's
            // properties are applied.
            PropertyBinder.syncUI(initiatedValues, this);
        }
    }

    /**
     * True while loadUI runs; subclasses can read it through isLoadingUI to tell loads apart from
     * user edits.
     */
    private boolean loadingUI = false;

    protected boolean isLoadingUI()
    {
        return loadingUI;
    }

    protected void loadUI()
    {
        try
        {
            loadingUI = true;
            initUI();

            if (currentAO != null)
            {
                AlbumObjectProperties props = currentAO.getProperties();
                props.loadUI(this);
            }
        }
        finally
        {
            // The finally block clears the flag even when loading throws, so later saves are not
            // blocked.
            loadingUI = false;
        }
    }

    protected void init()
    {
        loadUI();
    }

    protected void saveUI()
    {
        // Returns during a load so that component changes made by loadUI are not written back into
        // the object.
        if ((currentAO == null) || (loadingUI))
        {
            return;
        }

        AlbumObjectProperties props = currentAO.getProperties();
        props.saveUI(this);
    }
}
