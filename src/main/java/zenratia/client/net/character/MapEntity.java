/*
 * Holds an entity id and at most one component per concrete component class in a concurrent map,
 * copying the id and components of an existing entity when built from one. It always reports
 * itself as not complete.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lightweight entity implementation for holding some basic components.
 *
 */
public class MapEntity implements Entity {

    static Logger log = LoggerFactory.getLogger( MapEntity.class );
    
    private EntityId id;
    private Map<Class, EntityComponent> components = new ConcurrentHashMap<Class, EntityComponent>();
    
    public MapEntity() {
    }

    public MapEntity( Entity presets ) {
        this.id = presets.getId();
        for( EntityComponent c : presets.getComponents() ) {
            set(c);
        }
    }

    public void setId( EntityId id ) {
        // The id may be set only once; a second call throws, even with the same id.
        if( this.id != null )
            throw new RuntimeException( "Cannot reset an entity ID" );
        this.id = id;
    }

    public EntityId getId() {
        return id;
    }
 
    public <T extends EntityComponent> T get( Class<T> type ) {
        return type.cast( components.get(type) );
    }    

    public void set( EntityComponent c ) {
        // Keyed by runtime class, so a new component replaces any earlier one of the same class,
        // and get with a superclass or interface finds nothing.
        components.put( c.getClass(), c );
    }

    public boolean isComplete() {
        return false;
    }    

    public EntityComponent[] getComponents() {
        List<EntityComponent> values = new ArrayList( components.values() );
        return values.toArray( new EntityComponent[0] );
    }
}
