package se.dradedex.milenix;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.NoLinkForward;

public class LinkFileAlbumObject extends FileAlbumObject implements LinkAlbumObject {
	private transient Boolean internal;
	protected AlbumObject target;
	private boolean targetResolved;
	/**
	 * Set while a link resolves its target on this thread. The lookup lists the album's folders,
	 * and the listing asks their links for their own file, name and kind, which must then answer
	 * for themselves instead of resolving in turn.
	 */
	static final ThreadLocal<Boolean> resolving = ThreadLocal.withInitial(() -> false);

	private static final Class<? extends LinkFileAlbumObject> PROXY_CLASS = new ByteBuddy()
	        .subclass(LinkFileAlbumObject.class)
	        .method(ElementMatchers.isPublic()
	                .and(ElementMatchers.not(ElementMatchers.isAnnotatedWith(NoLinkForward.class))))
	        .intercept(MethodDelegation.to(LinkInterceptor.class))
	        .make()
	        .load(LinkFileAlbumObject.class.getClassLoader())
	        .getLoaded();

	public static class LinkInterceptor {
		@RuntimeType
		public static Object intercept(@This LinkFileAlbumObject proxy,
		        @Origin Method method,
		        @SuperCall Callable<?> zuper,
		        @AllArguments Object[] args) throws Exception {

			// Calling getTarget here resolves the target lazily on the first forwarded call.
			AlbumObjectImpl target = (AlbumObjectImpl) proxy.getTarget();
			if (target != null) {
				Method targetMethod = getTargetMethod(target, method);
				// Reflective invoke wraps any exception from the target in
				// InvocationTargetException; it is unwrapped so callers see the original
				// exception.
				try {
					return targetMethod.invoke(target, args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof Exception)
						throw (Exception) cause;
					if (cause instanceof Error)
						throw (Error) cause;
					throw e;
				}
			}
			// No target (external link or unresolved): run the link's own implementation.
			return zuper.call();
		}
	}

	public LinkFileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
		super(file, parent, factory);
	}

	/**
	 * Used when the caller already knows the internal target, so no lookup is done later; parent
	 * must not be null since its factory is taken.
	 */
	public LinkFileAlbumObject(File file, AlbumObject parent, AlbumObject target) {
		super(file, parent, parent.getFactory());
		this.target = target;
		targetResolved = true;
		internal = true;
	}

	@Override
	@NoLinkForward
	public boolean isLink() {
		return true;
	}

	@Override
	@NoLinkForward
	public boolean isInternalLink() {
		// Computed once and cached; the field is transient, so it is recomputed after
		// deserialization.
		if (internal == null)
			internal = isInternalLink(getFile(), getEngine());
		return internal;
	}

	@Override
	@NoLinkForward
	public AlbumObject getTarget() {
		// Resolution is tried only once; a failed lookup leaves target null for good because
		// targetResolved is set afterwards regardless.
		if (!targetResolved) {
			if (resolving.get())
				return target;
			resolving.set(true);
			try {
				if (target == null && isInternalLink()) {
					AlbumObject it = getInternalTarget(file, getRoot());
					// A link that resolves to itself is ignored, so forwarding cannot recurse into the
					// same object.
					if (it != this)
						target = it;
				}
			} finally {
				resolving.set(false);
			}
		}
		targetResolved = true;
		return target;
	}

	@Override
	protected AlbumObjectImpl getRepObject(VisitorContext ctx) {
		// Only when the engine links internally does the link borrow its target's representative,
		// preferring the target's own rep if it has one.
		if (getEngine().isLinkInternally(this)) {
			AlbumObjectImpl rep = (AlbumObjectImpl) getTarget();
			if (rep != null) {
				AlbumObjectImpl targetRep = rep.getRepObject(ctx);
				rep = targetRep != null ? targetRep : rep;
				setRep(rep);
				return rep;
			}
		}
		return super.getRepObject(ctx);
	}

	private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Method>> methodCache = new ConcurrentHashMap<>();

	/**
	 * Looks up the public method on the target's runtime class with the same name and parameter
	 * types, cached per class. Key example: "getName#[]" for a no-argument getName.
	 */
	static Method getTargetMethod(Object target, Method proxyMethod) {
		Class<?> targetClass = target.getClass();
		String key = proxyMethod.getName() + "#" + Arrays.toString(proxyMethod.getParameterTypes());

		// putIfAbsent then get keeps one inner map per class even when threads race.
		methodCache.putIfAbsent(targetClass, new ConcurrentHashMap<>());
		ConcurrentHashMap<String, Method> classCache = methodCache.get(targetClass);

		return classCache.computeIfAbsent(key, k -> {
			try {
				Method m = targetClass.getMethod(proxyMethod.getName(), proxyMethod.getParameterTypes());
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// An unchecked wrapper, because computeIfAbsent cannot throw checked exceptions;
				// nothing is cached for that key.
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Factory method for creating link objects. If {@code file} is a link to a directory, then a
	 * {@link LinkFolderAlbumObject folder} is created; otherwise, a
	 * {@link LinkFileAlbumObject file} is created.
	 */
	static LinkAlbumObject createInstance(File file, AlbumObject parent, AlbumObjectFactory factory) {
		if (file.isDirectory()) {
			return LinkFolderAlbumObject.createInstance(file, parent, factory);
		}
		try {
			// Instances must come from the proxy class; a plain new LinkFileAlbumObject would not
			// forward anything.
			return PROXY_CLASS.getConstructor(File.class, AlbumObject.class, AlbumObjectFactory.class)
			        .newInstance(file, parent, factory);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Factory method for creating linked objects with a known internal target. If {@code file} is a
	 * link to a directory, then a {@link LinkFolderAlbumObject folder} is created; otherwise, a
	 * {@link LinkFileAlbumObject file} is created.
	 *
	 * <p>
	 * This method can be used when we know that we have an internal link because it doesn't check
	 * if the link target is internal every time an instance is created.
	 */
	static LinkAlbumObject createInstance(File file, AlbumObject parent, AlbumObject target) {
		if (file.isDirectory()) {
			return LinkFolderAlbumObject.createInstance(file, parent, target);
		}

		try {
			return PROXY_CLASS.getConstructor(File.class, AlbumObject.class, AlbumObject.class)
			        .newInstance(file, parent, target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isInternalLink(File f, AlbumBean engine) {
		// Internal means the link's target lies under the album's root image directory.
		return IO.isSubdirectoryOf(LinkFile.targetOf(f), engine.getRootImageDir());
	}

	protected static AlbumObject getInternalTarget(File f, AlbumObject root) {
		// Turns the target into a root-relative path with '/' separators, e.g. root /a and target
		// /a/b/c.jpg give "b/c.jpg", then looks it up among the album objects.
		String childPath = root.getPath().relativize(LinkFile.linkOf(LinkFile.targetOf(f)).toPath()).toString()
				.replace(File.separatorChar, '/');
		return root.getChild(childPath);
	}

}
