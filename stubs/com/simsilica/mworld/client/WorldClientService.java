// Stand-in for the maker's voxel world networking: the client's World, answered by the host.
package com.simsilica.mworld.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.*;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  A World whose data comes from the host's World over RMI (needs an
 *  RmiClientService on the same client).  Recently used leaves, light and
 *  fluid are kept; a change from the host drops them and reaches the listeners.
 */
public class WorldClientService extends AbstractClientService implements World {

    private static final int CACHE_SIZE = 128;

    private final List<LeafChangeListener> leafListeners = new CopyOnWriteArrayList<>();
    private final List<CellChangeListener> cellListeners = new CopyOnWriteArrayList<>();
    private final Map<LeafId, LeafData> leaves = cache();
    private final Map<LeafId, LightData> lights = cache();
    private final Map<LeafId, FluidData> fluids = cache();
    private World remote;

    public WorldClientService() {
    }

    private static <V> Map<LeafId, V> cache() {
        return new LinkedHashMap<LeafId, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry( Map.Entry<LeafId, V> eldest ) {
                return size() > CACHE_SIZE;
            }
        };
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        s.getClient().addMessageListener(new MessageListener<Client>() {
            @Override
            public void messageReceived( Client source, Message m ) {
                changed(((WorldChangeMessage)m).getEvent());
            }
        }, WorldChangeMessage.class);
    }

    protected synchronized World remote() {
        if( remote == null ) {
            remote = EntityDataClientService.remoteObject(getService(RmiClientService.class), World.class);
        }
        return remote;
    }

    protected void changed( Object event ) {
        if( event instanceof LeafChangeEvent ) {
            LeafId id = ((LeafChangeEvent)event).getLeafId();
            forget(id);
            for( LeafChangeListener l : leafListeners ) {
                l.leafChanged((LeafChangeEvent)event);
            }
        } else if( event instanceof CellChangeEvent ) {
            forget(((CellChangeEvent)event).getLeafId());
            for( CellChangeListener l : cellListeners ) {
                l.cellChanged((CellChangeEvent)event);
            }
        }
    }

    private void forget( LeafId id ) {
        synchronized( leaves ) {
            leaves.remove(id);
        }
        synchronized( lights ) {
            lights.remove(id);
        }
        synchronized( fluids ) {
            fluids.remove(id);
        }
    }

    private <V> V cached( Map<LeafId, V> map, LeafId id, java.util.function.Function<LeafId, V> load ) {
        synchronized( map ) {
            V v = map.get(id);
            if( v != null ) {
                return v;
            }
        }
        V v = load.apply(id);
        if( v != null ) {
            synchronized( map ) {
                map.put(id, v);
            }
        }
        return v;
    }

    @Override
    public LeafData getLeaf( LeafId leafId ) {
        return cached(leaves, leafId, id -> remote().getLeaf(id));
    }

    @Override
    public FluidData getFluid( LeafId leafId ) {
        return cached(fluids, leafId, id -> remote().getFluid(id));
    }

    @Override
    public LightData getLight( LeafId leafId ) {
        return cached(lights, leafId, id -> remote().getLight(id));
    }

    @Override
    public TerrainImage getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        return remote().getTerrainImage(tileId, type, resolution);
    }

    @Override
    public List<Vec3d> getTrees( TileId tileId, Resolution resolution ) {
        return remote().getTrees(tileId, resolution);
    }

    @Override
    public void addLeafChangeListener( LeafChangeListener l ) {
        leafListeners.add(l);
    }

    @Override
    public void removeLeafChangeListener( LeafChangeListener l ) {
        leafListeners.remove(l);
    }

    @Override
    public void addCellChangeListener( CellChangeListener l ) {
        cellListeners.add(l);
    }

    @Override
    public void removeCellChangeListener( CellChangeListener l ) {
        cellListeners.remove(l);
    }
}
