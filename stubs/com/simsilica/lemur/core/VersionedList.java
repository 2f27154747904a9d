// Stand-in for the GUI toolkit's versioned list: a java.util.List whose every change bumps a version.
package com.simsilica.lemur.core;

import java.util.*;

/**
 *  A full List (sorting, binary search, iterators) that counts its
 *  modifications so list views can poll it for changes.
 */
public class VersionedList<T> extends AbstractList<T> implements VersionedObject<List<T>> {

    private final List<T> list = new ArrayList<>();
    private long version;

    public VersionedList() {
    }

    public VersionedList( Collection<? extends T> items ) {
        list.addAll(items);
    }

    public void incrementVersion() {
        version++;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public List<T> getObject() {
        return this;
    }

    @Override
    public VersionedReference<List<T>> createReference() {
        return new VersionedReference<>(this);
    }

    @Override
    public T get( int i ) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public T set( int i, T value ) {
        T old = list.set(i, value);
        incrementVersion();
        return old;
    }

    @Override
    public void add( int i, T value ) {
        list.add(i, value);
        modCount++;
        incrementVersion();
    }

    @Override
    public T remove( int i ) {
        T old = list.remove(i);
        modCount++;
        incrementVersion();
        return old;
    }

    @Override
    public boolean addAll( Collection<? extends T> items ) {
        if( items.isEmpty() ) {
            return false;
        }
        list.addAll(items);
        modCount++;
        incrementVersion();
        return true;
    }

    @Override
    public void clear() {
        if( list.isEmpty() ) {
            return;
        }
        list.clear();
        modCount++;
        incrementVersion();
    }
}
