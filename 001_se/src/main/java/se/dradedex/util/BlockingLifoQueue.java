package se.dradedex.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * An unbounded blocking queue that hands out the most recently added task first, so that a
 * thread pool works on the latest requests before older ones.
 */
public class BlockingLifoQueue implements BlockingQueue<Runnable> {

    private final LinkedBlockingDeque<Runnable> deque = new LinkedBlockingDeque<Runnable>();

    @Override
    public boolean add(Runnable e) {
        deque.addFirst(e);
        return true;
    }

    @Override
    public boolean offer(Runnable e) {
        return deque.offerFirst(e);
    }

    @Override
    public void put(Runnable e) throws InterruptedException {
        deque.putFirst(e);
    }

    @Override
    public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
        return deque.offerFirst(e, timeout, unit);
    }

    @Override
    public Runnable take() throws InterruptedException {
        return deque.takeFirst();
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        return deque.pollFirst(timeout, unit);
    }

    @Override
    public int remainingCapacity() {
        return deque.remainingCapacity();
    }

    @Override
    public boolean remove(Object o) {
        return deque.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return deque.contains(o);
    }

    @Override
    public int drainTo(Collection<? super Runnable> c) {
        return deque.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        return deque.drainTo(c, maxElements);
    }

    @Override
    public Runnable remove() {
        return deque.removeFirst();
    }

    @Override
    public Runnable poll() {
        return deque.pollFirst();
    }

    @Override
    public Runnable element() {
        return deque.getFirst();
    }

    @Override
    public Runnable peek() {
        return deque.peekFirst();
    }

    @Override
    public int size() {
        return deque.size();
    }

    @Override
    public boolean isEmpty() {
        return deque.isEmpty();
    }

    @Override
    public Iterator<Runnable> iterator() {
        return deque.iterator();
    }

    @Override
    public Object[] toArray() {
        return deque.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return deque.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return deque.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Runnable> c) {
        for (Runnable r : c) {
            add(r);
        }
        return !c.isEmpty();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return deque.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return deque.retainAll(c);
    }

    @Override
    public void clear() {
        deque.clear();
    }
}
