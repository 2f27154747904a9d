// Stand-in for the maker's physics library: a growable array handed out as a typed array.
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 *  A list whose contents are read as a T[] of exactly its size, rebuilt only after changes.
 */
public class DynArray<T> {

    private final Class<T> type;
    private T[] items;
    private int size;
    private T[] view;

    @SuppressWarnings("unchecked")
    public DynArray( Class<T> type ) {
        this.type = type;
        this.items = (T[])Array.newInstance(type, 8);
    }

    public void add( T item ) {
        if( size == items.length ) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = item;
        view = null;
    }

    /**
     *  Removes the first occurrence and returns true if there was one.
     */
    public boolean remove( T item ) {
        for( int i = 0; i < size; i++ ) {
            if( items[i] == item || (item != null && item.equals(items[i])) ) {
                System.arraycopy(items, i + 1, items, i, size - i - 1);
                items[--size] = null;
                view = null;
                return true;
            }
        }
        return false;
    }

    public T[] getArray() {
        if( view == null ) {
            view = Arrays.copyOf(items, size);
        }
        return view;
    }
}
