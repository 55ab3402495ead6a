package se.dradedex.milenix;

import com.adobe.xmp.XMPException;

/**
 * The same as a {@link java.util.function.Consumer} but so it can throw {@link XMPException}.
 * @param <T>
 */
@FunctionalInterface
interface XMPConsumer<T> {
	
	/**
	 * Lets callbacks that call the XMP toolkit be passed as lambdas without wrapping the checked
	 * exception.
	 */
	void accept(T t) throws XMPException;
}
