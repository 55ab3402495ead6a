package se.dradedex.milenix;

/**
 * Contract for mileNix plugins.
 */
public interface MileNixPlugin
{

    /**
     * Called once with the context the plugin works in.
     */
    public void init(PluginContext ctx);

    /**
     * Called at application exit.
     */
    public boolean onExit();

}
