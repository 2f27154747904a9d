// Stand-in for the maker's entity system networking: the client service holding the remote entity data.
package com.simsilica.es.client;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityData;
import com.simsilica.es.StringIndex;

/**
 *  Keeps the client's RemoteEntityData in step with the host.  Needs an
 *  RmiClientService on the same client for the host's string index.
 */
public class EntityDataClientService extends AbstractClientService {

    private RemoteEntityData ed;

    /**
     * Takes no channel argument, unlike the Zay-ES service, which is constructed with the channel
     * to send on.
     */
    public EntityDataClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        Client client = s.getClient();
        this.ed = new RemoteEntityData(type -> client.send(new EntityDataMessage(type)),
                                       () -> remoteObject(getService(RmiClientService.class), StringIndex.class));
        client.addMessageListener(new MessageListener<Client>() {
            @Override
            public void messageReceived( Client source, Message m ) {
                ed.apply((EntityDataMessage)m);
            }
        }, EntityDataMessage.class);
    }

    public RemoteEntityData getEntityData() {
        return ed;
    }

    /**
     *  Returns the host's shared object of the type, waiting up to 15 seconds for it
     *  to be announced.
     */
    public static <T> T remoteObject( RmiClientService rmi, Class<T> type ) {
        long end = System.currentTimeMillis() + 15000;
        for( T result; ; ) {
            result = rmi.getRemoteObject(type);
            if( result != null ) {
                return result;
            }
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException("Host does not share:" + type.getName());
            }
            try {
                Thread.sleep(10);
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for:" + type.getName());
            }
        }
    }
}
