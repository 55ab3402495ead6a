package se.dradedex.milenix;

/**
 * The tracer can be used to trace code.
 * This default implementation does nothing.
 */
public class Tracer  {
	private static Tracer theInstance;

	protected Tracer() {
	}

	/**
	 * Lazily creates the default no-op tracer unless setInstance has installed a subclass first.
	 */
	public static Tracer getInstance() {
		if (theInstance == null) {
			theInstance = new Tracer();
		}
		return theInstance;
	}

	/**
	 * Passing null brings back the default on the next getInstance call.
	 */
	public static void setInstance(Tracer instance) {
		theInstance = instance;
	}

	public void trace(String where) {
		trace(where, new String[0]);
	}

	public void trace(String where, String... args) {
	}

	public void trace(String where, Throwable t, String... args) {
	}
}
