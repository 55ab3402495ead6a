/*
 * Presents a Scope to BeanShell through the javax.script.Bindings interface. Every map operation
 * is delegated to the wrapped Scope. Values written in are unwrapped from BeanShell Primitive to
 * plain Java objects. The values that get, put and remove return are rewrapped as Primitive when
 * they are boxed booleans or numbers. The Scope must be set by the constructor or by
 * setRealBindings before any other call, since each delegating method dereferences it.
 */
package net.milenix.script;

import bsh.Primitive;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Bindings;

import se.dradedex.util.Scope;

/**
 * Adapter that lets a BeanShell Scope look like a javax.script.Bindings
 */
class BshBindingsAdapter implements Bindings {

    /**
     * Shared by all instances: getCounter rises on every pass through wrap, which covers get,
     * remove and put. putCounter rises once per put and once per putAll entry.
     */
    public static final AtomicInteger getCounter = new AtomicInteger();
    public static final AtomicInteger putCounter = new AtomicInteger();

    private Scope realBindings;

    /**
     * Leaves realBindings null, so setRealBindings must be called before the adapter is used.
     */
    public BshBindingsAdapter() {
    }

    public BshBindingsAdapter(Scope realBindings) {
        this.realBindings = realBindings;
    }

    public Scope getRealBindings() {
        return realBindings;
    }

    /**
     * Returns this, so a caller can rebind the adapter and pass it on in one expression.
     */
    public BshBindingsAdapter setRealBindings(Scope realBindings) {
        this.realBindings = realBindings;
        return this;
    }

    public Object put(String name, Object value) {
        value = Primitive.unwrap(value);
        if ("_title".equals(value))
            Thread.dumpStack();

        putCounter.incrementAndGet();
        // Only the Scope named "Globals" may receive this key; a put of it into any other Scope
        // throws before anything is stored.
        if ("org_beanshell_engine_namespace".equals(name) && !"Globals".equals(realBindings.getName()))
            throw new RuntimeException("BeanShell trying to put namespace in " + realBindings);

        return wrap(realBindings.put(name, value));
    }

    public void putAll(Map<? extends String, ? extends Object> toMerge) {
        for (Entry<? extends String, ? extends Object> e : toMerge.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Primitive)
                value = ((Primitive) value).getValue();
            realBindings.put(e.getKey(), value);
            putCounter.incrementAndGet();
        }
    }

    public boolean containsKey(Object key) {
        return realBindings.containsKey(key);
    }

    public Object get(Object key) {
        return wrap(realBindings.get(key));
    }

    public Object remove(Object key) {
        return wrap(realBindings.remove(key));
    }

    public int size() {
        return realBindings.size();
    }

    public boolean isEmpty() {
        return realBindings.isEmpty();
    }

    public boolean containsValue(Object value) {
        return realBindings.containsValue(value);
    }

    public void clear() {
        realBindings.clear();
    }

    public Set<String> keySet() {
        return realBindings.keySet();
    }

    public Collection<Object> values() {
        return realBindings.values();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return realBindings.entrySet();
    }

    /**
     * Booleans and wrapper Numbers go back to BeanShell as Primitive, e.g. Integer 3 becomes a Primitive
     * of int type; null and other objects pass through unchanged.
     */
    private Object wrap(Object o) {
        getCounter.incrementAndGet();
        if (o instanceof Boolean || o instanceof Byte || o instanceof Short || o instanceof Integer
                || o instanceof Long || o instanceof Float || o instanceof Double)
            o = Primitive.wrap(o, Primitive.unboxType(o.getClass()));
        return o;
    }
}
