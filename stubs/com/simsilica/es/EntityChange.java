// Stand-in for the maker's entity system: one component set or removed on an entity.
package com.simsilica.es;

/**
 *  Reports that a component of some type changed on an entity; component is null on removal.
 */
public class EntityChange {

    private final EntityId entityId;
    private final Class<? extends EntityComponent> type;
    private final EntityComponent component;

    public EntityChange( EntityId entityId, Class<? extends EntityComponent> type, EntityComponent component ) {
        this.entityId = entityId;
        this.type = type;
        this.component = component;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public Class<? extends EntityComponent> getComponentType() {
        return type;
    }

    public EntityComponent getComponent() {
        return component;
    }
}
