/*
 * Represents a link to a folder in the album tree and, through a ByteBuddy subclass generated once
 * when the class loads, forwards each public call not marked @NoLinkForward to the resolved target
 * object. Both factories return instances of that generated subclass, so forwarding happens only
 * on objects created by them. getTarget resolves an internal link lazily by turning the link's
 * target file into a path under the album root and looking it up there; the thread-local flag
 * shared with LinkFileAlbumObject stops nested lookups from resolving in turn. When no target is
 * found, the call runs on this object itself.
 */
package se.dradedex.milenix;

import java.io.File;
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

public class LinkFolderAlbumObject extends FolderAlbumObject implements LinkAlbumObject {
	/**
	 * Cached result of isInternalLink, null until first asked and preset to true by the
	 * constructor that is given a target; being transient, a deserialized object computes it
	 * again.
	 */
	private transient Boolean internal;
	protected AlbumObject target;
	/**
	 * Once true, getTarget returns the stored target without another lookup, even when that target
	 * is null.
	 */
	private boolean targetResolved;

	private static final Class<? extends LinkFolderAlbumObject> PROXY_CLASS = new ByteBuddy()
	        .subclass(LinkFolderAlbumObject.class)
	        .method(ElementMatchers.isPublic()
	                .and(ElementMatchers.not(ElementMatchers.isAnnotatedWith(NoLinkForward.class))))
	        .intercept(MethodDelegation.to(LinkInterceptor.class))
	        .make()
	        .load(LinkFolderAlbumObject.class.getClassLoader())
	        .getLoaded();

	public static class LinkInterceptor {
		@RuntimeType
		public static Object intercept(@This LinkFolderAlbumObject proxy,
		        @Origin Method method,
		        @SuperCall Callable<?> zuper,
		        @AllArguments Object[] args) throws Exception {

			// This call may trigger lazy resolution; a null target, as during a nested resolution
			// or for an external link, sends the call to this object's own implementation through
			// zuper.
			AlbumObjectImpl target = (AlbumObjectImpl) proxy.getTarget();
			if (target != null) {
				// The target's public method with the same name and parameter types is found by
				// reflection and cached per target class.
				Method targetMethod = getTargetMethod(target, method);
				return targetMethod.invoke(target, args);
			}
			return zuper.call();
		}
	}

	public LinkFolderAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
		super(file, parent, factory);
	}

	/**
	 * Used when the target is already known: the link is marked internal and resolved, so neither
	 * check runs later.
	 */
	public LinkFolderAlbumObject(File file, AlbumObject parent, AlbumObject target) {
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
		if (internal == null)
			internal = isInternalLink(getFile(), getEngine());
		return internal;
	}

	@Override
	@NoLinkForward
	public AlbumObject getTarget() {
		if (!targetResolved) {
			// A resolution is already running on this thread, so the current target (possibly
			// null) is returned without setting targetResolved, leaving a later call free to
			// resolve.
			if (LinkFileAlbumObject.resolving.get())
				return target;
			LinkFileAlbumObject.resolving.set(true);
			try {
				if (target == null && isInternalLink()) {
					AlbumObject it = getInternalTarget(file, getRoot());
					// A link that resolves to itself is ignored, leaving target null so calls do
					// not forward into the same object.
					if (it != this)
						target = it;
				}
			} finally {
				LinkFileAlbumObject.resolving.set(false);
			}
		}
		// Also reached when the link is not internal, so an external link is marked resolved with
		// a null target and never looked up again.
		targetResolved = true;
		return target;
	}

	@Override
	protected AlbumObjectImpl getRepObject(VisitorContext ctx) {
		// When the engine treats this link internally, the representative comes from the target,
		// or from the target's own representative if it has one, and is stored with setRep;
		// otherwise the folder's default applies.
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

	static Method getTargetMethod(Object target, Method proxyMethod) {
		Class<?> targetClass = target.getClass();
		// The key joins name and parameter types, e.g. getChild#[class java.lang.String], so
		// overloads get separate cache entries.
		String key = proxyMethod.getName() + "#" + Arrays.toString(proxyMethod.getParameterTypes());

		methodCache.putIfAbsent(targetClass, new ConcurrentHashMap<>());
		ConcurrentHashMap<String, Method> classCache = methodCache.get(targetClass);

		return classCache.computeIfAbsent(key, k -> {
			try {
				// setAccessible lets the call proceed even when the target's class is not public;
				// a method missing on the target surfaces as a RuntimeException wrapping
				// NoSuchMethodException.
				Method m = targetClass.getMethod(proxyMethod.getName(), proxyMethod.getParameterTypes());
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Factory method for creating link objects.
	 */
	static LinkAlbumObject createInstance(File file, AlbumObject parent, AlbumObjectFactory factory) {
		try {
			// Instantiating the generated class rather than this one is what enables forwarding;
			// any reflection failure is rethrown unchecked.
			return PROXY_CLASS.getConstructor(File.class, AlbumObject.class, AlbumObjectFactory.class)
			        .newInstance(file, parent, factory);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Factory method for creating linked objects with a known internal target.
	 *
	 * <p>
	 * This method can be used when we know that we have an internal link because it doesn't check
	 * if the link target is internal every time an instance is created.
	 */
	static LinkAlbumObject createInstance(File file, AlbumObject parent, AlbumObject target) {
		try {
			return PROXY_CLASS.getConstructor(File.class, AlbumObject.class, AlbumObject.class)
			        .newInstance(file, parent, target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isInternalLink(File f, AlbumBean engine) {
		// A link counts as internal when its target lies within the engine's root image directory.
		return IO.isSubdirectoryOf(LinkFile.targetOf(f), engine.getRootImageDir());
	}

	protected static AlbumObject getInternalTarget(File f, AlbumObject root) {
		// The link target, passed through LinkFile.linkOf, is made relative to the root path; e.g.
		// root /album and a resulting file /album/2020/trips give 2020/trips, with platform
		// separators turned into forward slashes for getChild.
		String childPath = root.getPath().relativize(LinkFile.linkOf(LinkFile.targetOf(f)).toPath()).toString()
				.replace(File.separatorChar, '/');
		return root.getChild(childPath);
	}

}
