// Stand-in for the maker's entity system: keeps one object per entity of a query, for views.
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Maps the entities of an EntitySet to objects made by the subclass: addObject() when an
 *  entity arrives, updateObject() when it changes, removeObject() when it leaves.  start()
 *  adds the current entities at once; update() applies later changes.
 */
public abstract class EntityContainer<T> {

    private final EntityData ed;
    private final Class<? extends EntityComponent>[] types;
    private ComponentFilter filter;
    private EntitySet entities;
    private final Map<EntityId, T> objects = new LinkedHashMap<>();
    private T[] array;
    private Class<?> elementType;

    @SafeVarargs
    protected EntityContainer( EntityData ed, Class<? extends EntityComponent>... types ) {
        this(ed, null, types);
    }

    @SafeVarargs
    protected EntityContainer( EntityData ed, ComponentFilter filter, Class<? extends EntityComponent>... types ) {
        this.ed = ed;
        this.filter = filter;
        this.types = types.clone();
    }

    public boolean isStarted() {
        return entities != null;
    }

    public void start() {
        if( entities != null ) {
            return;
        }
        entities = ed.getEntities(filter, types);
        update();
    }

    /**
     *  Removes every object (calling removeObject) and stops following the entities.
     */
    public void stop() {
        if( entities == null ) {
            return;
        }
        for( Entity e : entities ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        entities.release();
        entities = null;
        objects.clear();
        array = null;
    }

    /**
     *  Applies pending entity changes; returns true if any object was added, changed or removed.
     */
    public boolean update() {
        if( entities == null || !entities.applyChanges() ) {
            return false;
        }
        for( Entity e : entities.getRemovedEntities() ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        for( Entity e : entities.getAddedEntities() ) {
            T object = addObject(e);
            if( object != null ) {
                objects.put(e.getId(), object);
            }
        }
        for( Entity e : entities.getChangedEntities() ) {
            T object = objects.get(e.getId());
            if( object != null ) {
                updateObject(object, e);
            }
        }
        array = null;
        return true;
    }

    public int size() {
        return objects.size();
    }

    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    /**
     *  Replaces the filter; while started, the next update() adds and removes to match it.
     */
    protected void setFilter( ComponentFilter filter ) {
        this.filter = filter;
        if( entities != null ) {
            entities.resetFilter(filter);
        }
    }

    /**
     *  Returns the objects as an array of the subclass's element type.
     */
    @SuppressWarnings("unchecked")
    protected T[] getArray() {
        if( array == null ) {
            array = objects.values().toArray((T[])Array.newInstance(getElementType(), objects.size()));
        }
        return array;
    }

    private Class<?> getElementType() {
        if( elementType == null ) {
            elementType = Object.class;
            Class<?> c = getClass();
            while( c.getSuperclass() != EntityContainer.class ) {
                c = c.getSuperclass();
            }
            Type sup = c.getGenericSuperclass();
            if( sup instanceof ParameterizedType ) {
                Type arg = ((ParameterizedType)sup).getActualTypeArguments()[0];
                if( arg instanceof ParameterizedType ) {
                    arg = ((ParameterizedType)arg).getRawType();
                }
                if( arg instanceof Class ) {
                    elementType = (Class<?>)arg;
                }
            }
        }
        return elementType;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );
}
