// Stand-in for the maker's voxel world networking: the host side of the remote World.
package com.simsilica.mworld.server;

import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.World;
import com.simsilica.mworld.client.WorldChangeMessage;

/**
 *  Shares the host's World with every client through RMI (needs an
 *  RmiHostedService added first) and sends them its leaf and cell changes.
 */
public class WorldHostedService extends AbstractHostedService {

    private final World world;
    private final LeafChangeListener leafListener = e -> broadcast(new WorldChangeMessage(e));
    private final CellChangeListener cellListener = e -> broadcast(new WorldChangeMessage(e));

    public WorldHostedService( World world ) {
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        getService(RmiHostedService.class).shareGlobal(world, World.class);
        world.addLeafChangeListener(leafListener);
        world.addCellChangeListener(cellListener);
    }

    @Override
    public void terminate( HostedServiceManager s ) {
        world.removeLeafChangeListener(leafListener);
        world.removeCellChangeListener(cellListener);
        super.terminate(s);
    }

    protected void broadcast( WorldChangeMessage msg ) {
        if( getServer().isRunning() ) {
            getServer().broadcast(msg);
        }
    }
}
