// Stand-in for the maker's networking extras: receives the position frames of moving bodies.
package com.simsilica.net.client;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.net.BodyPositionMessage;

/**
 *  Adds each frame from the host to the BodyPosition of its entity in the
 *  client's entity data (needs an EntityDataClientService); frames of bodies
 *  not known there yet are dropped.
 */
public class BodyPositionClientService extends AbstractClientService {

    public BodyPositionClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        s.getClient().addMessageListener(new MessageListener<Client>() {
            @Override
            public void messageReceived( Client source, Message m ) {
                BodyPositionMessage msg = (BodyPositionMessage)m;
                BodyPosition pos = getService(EntityDataClientService.class).getEntityData()
                                        .getLocalComponent(msg.getEntityId(), BodyPosition.class);
                if( pos != null ) {
                    pos.addFrame(msg.toFrame());
                }
            }
        }, BodyPositionMessage.class);
    }
}
