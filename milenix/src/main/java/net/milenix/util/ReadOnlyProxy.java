package net.milenix.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Wraps an object behind one of its interfaces so that scripts can read it but not change it:
 * methods whose names start with a modifying verb (set, add, remove, delete, move, create,
 * rotate, repair) throw UnsupportedOperationException, all others are passed on.
 */
public class ReadOnlyProxy {
	private static final String[] MODIFYING = { "set", "add", "remove", "delete", "move", "create", "rotate", "repair" };

	@SuppressWarnings("unchecked")
	public static <T> T createReadOnlyProxy(T obj, Class<T> iface) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			for (String verb : MODIFYING) {
				if (method.getName().startsWith(verb)) {
					throw new UnsupportedOperationException(method.getName() + " is not allowed on a read-only object");
				}
			}
			try {
				return method.invoke(obj, args);
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		});
	}
}
