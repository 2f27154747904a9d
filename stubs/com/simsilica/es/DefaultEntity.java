// Stand-in for the maker's entity system: a plain entity holding a component per requested type.
package com.simsilica.es;

import java.util.Arrays;

/**
 *  An entity view over fixed component types.  set() stores the component in the EntityData as
 *  well as locally.
 */
public class DefaultEntity implements Entity {

    private final EntityData ed;
    private final EntityId id;
    private final Class<? extends EntityComponent>[] types;
    private final EntityComponent[] components;

    public DefaultEntity( EntityData ed, EntityId id, Class<? extends EntityComponent>[] types,
                          EntityComponent[] components ) {
        this.ed = ed;
        this.id = id;
        this.types = types;
        this.components = components;
    }

    /**
     *  Reads the current components of the entity from the EntityData.
     */
    public static EntityComponent[] load( EntityData ed, EntityId id, Class<? extends EntityComponent>[] types ) {
        EntityComponent[] result = new EntityComponent[types.length];
        for( int i = 0; i < types.length; i++ ) {
            result[i] = ed.getComponent(id, types[i]);
        }
        return result;
    }

    @Override
    public EntityId getId() {
        return id;
    }

    @Override
    public <T extends EntityComponent> T get( Class<T> type ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == type ) {
                return type.cast(components[i]);
            }
        }
        return null;
    }

    @Override
    public void set( EntityComponent c ) {
        if( ed != null ) {
            ed.setComponent(id, c);
        }
        setLocal(c);
    }

    protected boolean setLocal( EntityComponent c ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == c.getClass() ) {
                components[i] = c;
                return true;
            }
        }
        return false;
    }

    /**
     *  Replaces the components with newer ones and returns true if any differs.
     */
    protected boolean update( EntityComponent[] latest ) {
        boolean changed = false;
        for( int i = 0; i < components.length; i++ ) {
            if( !java.util.Objects.equals(components[i], latest[i]) ) {
                changed = true;
            }
            components[i] = latest[i];
        }
        return changed;
    }

    protected Class<? extends EntityComponent>[] getTypes() {
        return types;
    }

    @Override
    public EntityComponent[] getComponents() {
        return Arrays.stream(components).filter(c -> c != null).toArray(EntityComponent[]::new);
    }

    @Override
    public String toString() {
        return "Entity[" + id + ", " + Arrays.toString(components) + "]";
    }
}
