// Stand-in for the maker's entity system networking: the host side of the remote entity data.
package com.simsilica.es.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.network.HostedConnection;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityChangeListener;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.StringIndex;
import com.simsilica.es.client.EntityDataMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sends a client all components of each type it asks for, in parts small
 *  enough for one message, then every change of those types.  Shares the
 *  string index through RMI (needs an RmiHostedService added first).
 */
public class EntityDataHostedService extends AbstractHostedService implements EntityChangeListener {

    static Logger log = LoggerFactory.getLogger(EntityDataHostedService.class);

    private static final int PART_SIZE = 32;

    private final EntityData ed;
    private final Map<HostedConnection, Set<Class<?>>> clients = new ConcurrentHashMap<>();

    public EntityDataHostedService( EntityData ed ) {
        this.ed = ed;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        getService(RmiHostedService.class).shareGlobal(ed.getStrings(), StringIndex.class);
        s.getServer().addMessageListener(new MessageListener<HostedConnection>() {
            @Override
            public void messageReceived( HostedConnection source, Message m ) {
                subscribe(source, ((EntityDataMessage)m).getType());
            }
        }, EntityDataMessage.class);
        ed.addEntityChangeListener(this);
    }

    @Override
    public void terminate( HostedServiceManager s ) {
        ed.removeEntityChangeListener(this);
        super.terminate(s);
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        clients.put(conn, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        clients.remove(conn);
    }

    @SuppressWarnings("unchecked")
    protected void subscribe( HostedConnection conn, String typeName ) {
        Set<Class<?>> types = clients.get(conn);
        Class<? extends EntityComponent> type;
        try {
            type = (Class<? extends EntityComponent>)Class.forName(typeName);
        } catch( ClassNotFoundException e ) {
            type = null;
        }
        if( types == null || type == null || !EntityComponent.class.isAssignableFrom(type) ) {
            log.warn("Bad component type request:" + typeName + " from:" + conn);
            return;
        }
        synchronized( types ) {
            types.add(type);
            List<EntityId> ids = new ArrayList<>(ed.findEntities(null, type));
            for( int start = 0; start < ids.size() || start == 0; start += PART_SIZE ) {
                int end = Math.min(ids.size(), start + PART_SIZE);
                long[] part = new long[end - start];
                EntityComponent[] components = new EntityComponent[end - start];
                for( int i = start; i < end; i++ ) {
                    part[i - start] = ids.get(i).getId();
                    components[i - start] = ed.getComponent(ids.get(i), type);
                }
                conn.send(new EntityDataMessage(typeName, part, components, end >= ids.size()));
            }
        }
    }

    /**
     * Each change is sent to the subscribed clients as soon as the entity data reports it, on the
     * thread that made the change; the library's hosted service instead collects changes and sends
     * them only when its sendUpdates() method is called.
     */
    @Override
    public void entityChange( EntityChange change ) {
        EntityDataMessage msg = null;
        for( Map.Entry<HostedConnection, Set<Class<?>>> e : clients.entrySet() ) {
            Set<Class<?>> types = e.getValue();
            synchronized( types ) {
                if( !types.contains(change.getComponentType()) ) {
                    continue;
                }
                if( msg == null ) {
                    msg = new EntityDataMessage(change.getComponentType().getName(),
                                                new long[] { change.getEntityId().getId() },
                                                new EntityComponent[] { change.getComponent() }, false);
                }
                try {
                    e.getKey().send(msg);
                } catch( RuntimeException ex ) {
                    log.debug("Not sent to closed connection:" + e.getKey());
                }
            }
        }
    }
}
