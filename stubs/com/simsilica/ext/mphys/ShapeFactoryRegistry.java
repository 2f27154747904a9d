// Stand-in for the maker's physics extension: turns shape names into shapes.
package com.simsilica.ext.mphys;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Creates shapes by name through the registered factories, asked in the order added; the
 *  first non-null answer wins and is kept for later calls with the same name and scale.
 */
public class ShapeFactoryRegistry<S> {

    /**
     *  Makes a shape for a name it knows, or returns null.
     */
    public interface ShapeFactory<S> {
        public S createShape( String shapeName, double scale, Mass mass );
    }

    private final List<ShapeFactory<S>> factories = new CopyOnWriteArrayList<>();
    private final Map<String, S> cache = new ConcurrentHashMap<>();

    public ShapeFactoryRegistry() {
    }

    public void addFactory( ShapeFactory<S> factory ) {
        factories.add(factory);
    }

    /**
     *  Throws IllegalArgumentException when no factory knows the name.
     */
    public S createShape( String shapeName, double scale, Mass mass ) {
        String key = shapeName + "@" + scale;
        S result = cache.get(key);
        if( result != null ) {
            return result;
        }
        for( ShapeFactory<S> f : factories ) {
            result = f.createShape(shapeName, scale, mass);
            if( result != null ) {
                cache.put(key, result);
                return result;
            }
        }
        throw new IllegalArgumentException("No shape factory for:" + shapeName);
    }

    /**
     *  Forgets the kept shapes, for example after a shape definition changed.
     */
    public void clearCache() {
        cache.clear();
    }
}
