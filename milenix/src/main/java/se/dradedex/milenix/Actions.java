package se.dradedex.milenix;

/**
 * Holder of user interface actions for a context.
 */
public class Actions {

	private final MileNixContext context;
	
	/**
	 * Creates the instance and registers it for translation.
	 * @param context The context for all actions
	 */
	public Actions(MileNixContext context) {
		this.context = context;

		Msg.maintainTranslated(this);
	}
}
