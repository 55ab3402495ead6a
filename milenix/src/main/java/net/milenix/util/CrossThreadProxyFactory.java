package net.milenix.util;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Generates ByteBuddy subclasses whose public methods, when called on the AWT EDT, run on another
 * executor while a secondary loop keeps the EDT processing events.
 */
public class CrossThreadProxyFactory {
    // Single shared executor that runs on JavaFX Application Thread
    public static final Executor JAVAFX_THREAD_EXECUTOR = Platform::runLater;

    // Cache generated proxy classes by their original class
    private static final Map<Class<?>, Class<?>> PROXY_CACHE = new ConcurrentHashMap<>();

    // Store which Executor to use per generated class
    private static final Map<Class<?>, Executor> EXECUTOR_MAP = new ConcurrentHashMap<>();

    /**
     * Creates a proxy subclass of the given class whose public methods, when invoked on the AWT EDT,
     * are run via the given "targetThreadExecutor" while a secondary event loop keeps AWT
     * responsive. When invoked off the EDT, methods are called directly.
     * <p>
     * We assume the class has a no-arg public constructor.
     */
    public static <T> T createProxy(Class<T> targetClass,
                                    Executor targetThreadExecutor) {

        return createProxy(targetClass, new Class[0], new Object[0], targetThreadExecutor);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Class<T> targetClass,
                                    Class<?>[] constructorArgTypes,
                                    Object[] constructorArgs,
                                    Executor targetThreadExecutor) {

        // One proxy class per target class, loaded in the target's class loader, so the target
        // must be subclassable. Executors are stored with putIfAbsent, so the first executor given
        // for a class is used by every later proxy of that class.
        Class<? extends T> proxyClass = (Class<? extends T>) PROXY_CACHE.computeIfAbsent(targetClass, clazz -> new ByteBuddy()
            .subclass(clazz)
            .method(ElementMatchers.isPublic())
            .intercept(MethodDelegation.to(SafeThreadInterceptor.class))
            .make()
            .load(clazz.getClassLoader())
            .getLoaded());

        // Map the generated proxy class to its executor
        EXECUTOR_MAP.putIfAbsent(proxyClass, targetThreadExecutor);

        // Instantiate in a safe thread
        return instantiateSafely(proxyClass, constructorArgTypes, constructorArgs, targetThreadExecutor);
    }

    /**
     * Instantiate the proxy class. If we are off the EDT, this is done directly in the calling
     * thread. If we are on the EDT, it is done via the executor while we spin a secondary loop.
     */
    private static <T> T instantiateSafely(Class<T> proxyClass,
                                           Class<?>[] argTypes,
                                           Object[] args,
                                           Executor executor) {

        // If we're not on the EDT, just do it in this thread
        if (!java.awt.EventQueue.isDispatchThread()) {
            try {
                // getConstructor only finds public constructors whose parameter types match
                // argTypes exactly.
                return proxyClass.getConstructor(argTypes).newInstance(args);
            } catch (Exception e) {
                throw new RuntimeException("Failed to instantiate proxy", e);
            }
        }

        // If we ARE on the EDT, let's spin a secondary loop while we wait
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<Throwable> err = new AtomicReference<>();

        // Entering the secondary loop keeps processing events, so the GUI remains responsive
        var loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // The constructor runs on the executor. exit() sits in finally so the EDT leaves the loop
        // even if construction throws.
        executor.execute(() -> {
            try {
                ref.set(proxyClass.getConstructor(argTypes).newInstance(args));
            } catch (Throwable t) {
                err.set(t);
            } finally {
                // end the secondary loop so the EDT can continue
                loop.exit();
            }
        });

        // Enter the loop (doesn't block EDT)
        loop.enter();

        // Once exit() is invoked, we resume here
        if (err.get() != null) {
            // Anything thrown by the constructor reaches the caller wrapped in a RuntimeException.
            throw new RuntimeException("Failed to instantiate proxy safely", err.get());
        }
        return ref.get();
    }

    /**
     * Intercepts all public method calls. If we're on the AWT EDT, we run the method via the
     * executor and spin a secondary loop; otherwise the method is called directly.
     */
    public static class SafeThreadInterceptor {
        // To avoid infinite recursion, we track if we're inside the interceptor
        private static final ThreadLocal<Boolean> inInterceptor = ThreadLocal.withInitial(() -> false);

        @RuntimeType
        public static Object intercept(@This Object proxyInstance, @SuperCall Callable<?> zuper) throws Exception {
            // The flag is per thread. A public method of the proxy called from inside an
            // intercepted call on the same thread off the EDT goes straight to the real method.
            if (inInterceptor.get() && !EventQueue.isDispatchThread()) {
                // Already inside an interceptor call, just call the real method
                return zuper.call();
            }

            inInterceptor.set(true);
            try {
                // If we're not on the EDT, invoke the real method directly
                if ( !java.awt.EventQueue.isDispatchThread())
                    return zuper.call();

                // Otherwise, we need to push the call onto the correct thread
                Executor executor = EXECUTOR_MAP.get(proxyInstance.getClass());
                // Looked up by the instance's exact class, so only instances of the generated
                // class itself are found.
                if (executor == null) {
                    throw new IllegalStateException("No executor mapped for proxy: " + proxyInstance.getClass());
                }

                // AWT EDT? spin a secondary loop so the GUI stays alive
                var loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                AtomicReference<Object> resultRef = new AtomicReference<>();
                AtomicReference<Exception> errorRef = new AtomicReference<>();

                // The real method runs on the executor thread. exit() in finally returns control
                // to the EDT whether it succeeds or not.
                executor.execute(() -> {
                    try {
                        resultRef.set(zuper.call());
                    } catch (Exception ex) {
                        errorRef.set(ex);
                    } finally {
                        loop.exit();
                    }
                });

                // enter the loop (blocks AWT here but keeps EDT alive)
                // enter() returns false when exit() already ran; the result is still valid
                loop.enter();

                if (errorRef.get() != null) {
                    // Exceptions from the real method, checked ones included, are rethrown as they
                    // are to the EDT caller.
                    throw errorRef.get();
                }
                return resultRef.get();
            } finally {
                // Nested calls return before this try, so only the outermost call resets the flag.
                inInterceptor.remove();
            }
        }
    }
}
