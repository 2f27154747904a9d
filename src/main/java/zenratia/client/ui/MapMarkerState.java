/*
 * Shows map markers from the entity system as icons and name labels on the map view, grouped into
 * one toggleable layer per marker type. The state builds a component filter covering the tiles
 * around the avatar, and by default also limits it to markers the avatar owns, unowned markers and
 * towns. An entity container applies that filter and creates, updates and releases one Marker per
 * matching entity. Each update rebuilds the filter when the avatar changes tile or the map radius
 * changes, applies entity changes, repositions markers while the map is enabled, and rebuilds the
 * layer panel after a new type appears.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultCheckboxModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.AvatarState;
import zenratia.es.MapMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapMarkerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapMarkerState.class);

    private EntityData ed;
    private EntityId avatarId;
    private MapViewState map;

    /**
     * Tracks the avatar position; update() reports whether it changed since the last check.
     */
    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Double> mapRadiusRef;
    /**
     * Tile the avatar was last seen in; filters are rebuilt only when this changes, not on every
     * move inside a tile.
     */
    private TileId centerId;
    private Label layersLabel;
    private Container layerToggles;
    /**
     * Set when getMarkerLayer creates a new layer, so the panel is rebuilt once in the next update
     * rather than per marker.
     */
    private boolean layersInvalid;
    private Button cheat;

    private MarkerContainer markers;

    private MapRootComponent mapLayer;
    /**
     * A TreeMap keeps the layers sorted by type name, so the checkbox panel lists them
     * alphabetically.
     */
    private Map<String,MarkerLayer> markerLayers = new TreeMap<>();

    private ConcurrentLinkedQueue<Marker> dirty = new ConcurrentLinkedQueue<>();

    private Quad iconTemplate;

    /**
     * When true, the owner and town restriction is dropped and every marker in the covered tiles
     * is shown.
     */
    private boolean showAllMarkers;

    @Override
    protected void initialize( Application app ) {
        log.info("initialize()");
        this.ed = getState(GameSessionState.class).getEntityData();
        this.map = getState(MapViewState.class);
        log.info("map:" + map);
        GameSessionState gs = getState(GameSessionState.class, true);

        this.avatarId = gs.getGameSession().getAvatar();

        this.markers = new MarkerContainer(ed);

        this.mapLayer = new MapRootComponent("markers");
        map.addLayer(mapLayer);


        this.posRef = getState(AvatarState.class).createPositionReference();
        this.mapRadiusRef = map.getWorldRadiusRef();
        // Seeded from the current position so the first updateFilters() call below already has a
        // center tile.
        this.centerId = TileId.fromWorld(posRef.get());

        // Create a template icon-quad
        float iconSize = 2;
        float halfSize = iconSize * 0.5f;
        this.iconTemplate = new Quad(iconSize, iconSize);
        // Replaces the quad's positions so it is centered on the origin instead of anchored at its
        // lower-left corner; with iconSize 2 the corners run from -1 to +1.
        iconTemplate.setBuffer(VertexBuffer.Type.Position, 3, new float[] {
            -halfSize, -halfSize, 0,
            +halfSize, -halfSize, 0,
            +halfSize, +halfSize, 0,
            -halfSize, +halfSize, 0
        });

        // A quick layer panel to the right side of the map
        this.layersLabel = new Label("Layers:");
        this.layerToggles = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.First));
        map.addRightPanel(layerToggles);

        this.cheat = new Button("Debug");
        // Flipping the flag rebuilds the filter right away, which also swaps the button text.
        cheat.addClickCommands(source->{
            showAllMarkers = !showAllMarkers;
            updateFilters();
        });

        // Read after the button exists, because updateFilters() sets the button text.
        this.showAllMarkers = ZenratiaConfig.getInstance().getStartupSetting("markers.cheat", false);

        updateFilters();
    }

    @Override
    protected void cleanup( Application app ) {
        log.info("cleanup()");
        map.removeRightPanel(layerToggles);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // The container starts matching entities with the filter set during initialize.
        markers.start();
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        markers.stop();
    }

    @Override
    public void update( float tpf ) {

        boolean viewChanged = false;
        if( posRef.update() ) {
            TileId tileId = TileId.fromWorld(posRef.get());
            // Ids are compared so small moves within the same tile do not trigger a filter
            // rebuild.
            if( tileId.getId() != centerId.getId() ) {
                centerId = tileId;
                viewChanged = true;
            }
        }
        // A new radius changes how many tiles the filter must cover.
        if( mapRadiusRef.update() ) {
            viewChanged = true;
        }

        if( viewChanged ) {
            updateFilters();
        }

        // Applies added, changed and removed entities through addObject, updateObject and
        // removeObject below.
        markers.update();

        // Right now we have to always update the positions because we don't know
        // if the x/y of the marker has moved the icon compared to the border
        // of the map component.
        if( map.isEnabled() ) {
            updatePositions();
        }
        if( layersInvalid ) {
            updateLayers();
        }
    }

    protected void updateLayers() {

        // Clearing and re-adding keeps the order fixed: label, layers in type-name order, then the
        // debug button.
        layerToggles.clearChildren();

        // Always add the label first
        layerToggles.addChild(layersLabel);

        for( MarkerLayer layer : markerLayers.values() ) {
            layerToggles.addChild(layer.checkbox);
        }
        layerToggles.addChild(cheat);

        layersInvalid = false;
    }

    protected void updateFilters() {
        log.info("updateFilters() tile:" + centerId + "  radius:" + mapRadiusRef.get());

        // Find all of the tiles that are in a 3x3, 5x5, etc. all values
        // odd since we will position the player on the center tile.
        Vec3i center = centerId.getWorld(null);
        // World radius converted to whole 1024-unit tiles; for example 1500 rounds to 1 and gives
        // a 3x3 grid of 9 filters, 2600 rounds to 3 and gives 7x7, and anything under 512 gives
        // just the center tile.
        int radius = (int)Math.round(mapRadiusRef.get() / 1024);
        int size = radius * 2 + 1;
        log.info(" filter array size:" + (size * size));
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int index = 0;
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                // Steps in whole tile sizes on x and z; y stays 0.
                Vec3i loc = center.add(x * 1024, 0, z * 1024);
                TileId neighbor = TileId.fromWorld(loc);

                ComponentFilter filter = Filters.fieldEquals(MapMarker.class, "tileId", neighbor.getId());
                filters[index++] = filter;
            }
        }

        // A marker passes if its tileId matches any of the covered tiles.
        ComponentFilter tileFilter = Filters.or(MapMarker.class, filters);
        ComponentFilter finalFilter = tileFilter;

        if( !showAllMarkers ) {
            // The button text names the action a click will take, not the current mode.
            cheat.setText("Enable Markers Cheat");
            // And the additional filters around who shows markers
            ComponentFilter<MapMarker> us = Filters.fieldEquals(MapMarker.class, "owner", avatarId);
            ComponentFilter<MapMarker> empty = Filters.fieldEquals(MapMarker.class, "owner", null);
            // typeId holds a string id, so the "Town" name is resolved through the entity data's
            // string index before comparing.
            int townId = ed.getStrings().getStringId("Town", false);
            ComponentFilter<MapMarker> towns = Filters.fieldEquals(MapMarker.class, "typeId", townId);

            // Result is: in a covered tile AND (owned by the avatar OR unowned OR a town).
            finalFilter = Filters.and(MapMarker.class,
                tileFilter,
                Filters.or(MapMarker.class, us, empty, towns)
            );
        } else {
            cheat.setText("Disable Markers Cheat");
        }

        // The container re-evaluates its entities against the new filter on its next update.
        markers.setFilter(finalFilter);
    }

    protected void updatePositions() {

        Vec3d worldCenter = posRef.get();
        double radius = mapRadiusRef.get();

        // Factor that turns world units into map-layer local units.
        double scale = mapLayer.getWorldToLocalScale();

        // Every marker is repositioned on each call, since the center and scale apply to all of
        // them.
        for( Marker m : markers.getArray() ) {
            m.updatePosition(worldCenter, radius, scale);
        }
    }

    /**
     * Unknown types keep the blue round defaults; the known types override color, label multiplier
     * and, for spawn and quest-area, the icon scale or texture. Each call builds a new material
     * and geometry.
     */
    protected Icon getIcon( String type ) {
        // Create an icon for the marker type by installing a textured quad
        // and then... make it blue for now.
        String resource = "Interface/markers/marker-round.png";
        ColorRGBA color = ColorRGBA.Blue;
        float labelScale = 0.075f;
        float iconScale = 1;
        if( "spawn".equals(type) ) {
            // highlight it more
            color = new ColorRGBA(0.8f, 0.8f, 0.2f, 1);
            labelScale = 0.4f;
            // This scale sits on the inner geometry, while updatePosition scales the holder node,
            // so the two multiply: a spawn icon ends up four times the size of others.
            iconScale = 4;
        } else if( "claim".equals(type) ) {
            // darker version
            color = new ColorRGBA(0.8f, 0.7f, 0.2f, 1);
            labelScale = 0.1f;
        } else if( "dungeon-entrance".equals(type) ) {
            color = new ColorRGBA(0.8f, 0.2f, 0.2f, 1);
            labelScale = 0.025f;
        } else if( "quest-area".equals(type) ) {
            resource = "Interface/markers/drawn-ring.png";
            labelScale = 0.0125f;
            color = new ColorRGBA(0.6f, 0.5f, 0.5f, 1);
        }
        Texture texture = getApplication().getAssetManager().loadTexture(resource);

        GuiMaterial material = GuiGlobals.getInstance().createMaterial(color, false);
        material.setTexture(texture);

        // Should be OK to reuse the icon template buffers since we will
        // share all this marker data.
        Mesh quad = iconTemplate.clone();
        Geometry geom = new Geometry(type, quad);
        Material mat = material.getMaterial();
        // Alpha blending lets the transparent parts of the PNG show the map underneath.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setLocalScale(iconScale);

        // The geometry will have to be centered... so put it in a node
        Node node = new Node(type + ":holder");
        // This basic geometry is centered on the xy plane already
        node.attachChild(geom);

        return new Icon(node, labelScale);
    }

    /**
     * Returns null for an unseen type unless create is true; new layers start visible and mark the
     * panel for rebuilding.
     */
    protected MarkerLayer getMarkerLayer( String type, boolean create ) {
        MarkerLayer result = markerLayers.get(type);
        if( result == null && create ) {
            result = new MarkerLayer(type, true);
            markerLayers.put(type, result);
            layersInvalid = true;
        }
        return result;
    }

    /**
     * Client-side view of one marker entity; its node holds the label and icon and is parented by
     * the layer root for its type.
     */
    private class Marker {
        private Entity entity;
        private MapMarker info;

        private String type;
        private Node node;
        private Label label;
        private Icon icon;

        private Vec3d pos;
        private Quatd orientation;

        public Marker( Entity entity ) {
            this.entity = entity;

            this.node = new Node("marker:" + entity.getId());
            // Placeholder text that update() replaces as soon as the entity's name differs.
            this.label = new Label("NA", new ElementId("map.marker.label"));
            node.attachChild(label);
        }

        /**
         * Called from addObject and updateObject; reads all three components the container
         * requires, so they are present for matching entities.
         */
        public void update( Entity entity ) {
            // Entity components can be escalated to instance fields
            // to avoid extra (albeit fast) map look ups
            this.pos = entity.get(SpawnPosition.class).getLocation();
            this.orientation = entity.get(SpawnPosition.class).getOrientation();

            String name = entity.get(Name.class).getName();
            // The label is only re-centered when its text changes, because its width depends on
            // the text.
            if( !Objects.equals(name, label.getText()) ) {
                label.setText(name);

                // We want it centered around  0,0 so put it to the left by
                // its width
                Vector3f size = label.getSize();
                label.setLocalTranslation(-size.x * 0.5f, 0, 0);
            }

            info = entity.get(MapMarker.class);
            // updateType() returns early when the type name is unchanged, so repeated updates do
            // not rebuild the icon.
            updateType(info.getTypeName(ed));
        }

        /**
         * Order matters: detach the old icon, leave the old layer, build the new icon, then join
         * the new layer, whose addMarker attaches the node under that layer's root.
         */
        protected void updateType( String type ) {
            if( Objects.equals(this.type, type) ) {
                return;
            }

            // Clean up the old parent info and icon, even if the new type
            // isn't known... at least the icon isn't stale.
            if( icon != null ) {
                icon.spatial.removeFromParent();
            }

            // Remove it off of its old parent
            if( this.type != null ) {
                MarkerLayer layer = getMarkerLayer(this.type, false);
                if( layer != null ) {
                    layer.removeMarker(this);
                }
            }

            // Note: we keep this type even if getIcon() doesn't know about it
            this.type = type;

            // getIcon() falls back to defaults for any type, so icon is set from the first update
            // on.
            this.icon = getIcon(type);
            node.attachChild(icon.spatial);

            getMarkerLayer(type, true).addMarker(this);
        }

        public void updatePosition( Vec3d worldCenter, double radius, double worldToLocalScale ) {
            // pos is filled by update(), which addObject runs before the marker is returned.
            if( pos == null ) {
                // Not set yet
                return;
            }

            double guiScale = worldToLocalScale;

            // Marker's position is relative to the center so we need a world
            // position relative to the center
            Vec3d local = pos.subtract(worldCenter);
            local.multLocal(worldToLocalScale);
            // World x maps to local x and world z to negated local y; for example, a marker 100
            // units east and 50 units along +z from center at scale 0.5 lands at (50, -25). A z of
            // 10 keeps it in front of the map.
            node.setLocalTranslation((float)local.x, (float)-local.z, 10);

            // Both scale with the marker's size and the map scale; for example size 1, scale 0.5
            // and the default multiplier 0.075 give a label scale of 0.0375 and an icon scale of
            // 0.5.
            double labelScale = info.getSize() * guiScale * icon.labelScale;
            double iconScale = info.getSize() * guiScale;

            // Only the label is capped at 2; the icon keeps growing with zoom.
            if( labelScale > 2 ) {
                labelScale = 2;
            }

            Vector3f size = label.getSize();
            float labelExtent;
            if( icon != null ) {
                // Half the label's scaled width, used both to center it and for the edge tests
                // below.
                labelExtent = (float)(size.x * labelScale * 0.5);
            } else {
                labelExtent = (float)(size.x * guiScale * 0.5);
            }

            label.setLocalTranslation(-labelExtent, 0, 0);
            if( icon != null ) {
                label.setLocalScale((float)labelScale);
                icon.spatial.setLocalScale((float)iconScale);
            } else {
                label.setLocalScale((float)guiScale);
            }

            // Manually hide the label and icon when they fall outside
            // the bounds of the map layer.
            Vector3f v = node.getLocalTranslation();

            boolean labelVisible = true;
            boolean iconVisible = true;
            
            // Half the layer width is used as the bound on both axes, so the visible area is
            // treated as a square centered on the origin.
            float viewRadius = mapLayer.getLayerSize().x * 0.5f;
            // A label is hidden as soon as either end crosses an edge, an icon only when its
            // center does; with a bound of 100, v.x 90 and labelExtent 15, the right end reaches
            // 105 so the label hides while the icon stays.
            if( v.x  - labelExtent < -viewRadius ) {
                labelVisible = false;
            }
            
            if( v.x < -viewRadius ) {
                iconVisible = false;
            }
            
            if( v.x + labelExtent > viewRadius ) {
                labelVisible = false;
            }
            
            if( v.x > viewRadius ) {
                iconVisible = false;
            }
            
            // Vertical tests use only the center and hide both parts together.
            if( v.y < -viewRadius ) {
                labelVisible = false;
                iconVisible = false;
            }
            
            if( v.y > viewRadius ) {
                labelVisible = false;
                iconVisible = false;
            }
            
            if( labelVisible ) {
                // Inherit rather than Never lets a hidden layer still cull its markers.
                label.setCullHint(Spatial.CullHint.Inherit);
            } else {
                label.setCullHint(Spatial.CullHint.Always);
            }
            if( iconVisible ) {
                icon.spatial.setCullHint(Spatial.CullHint.Inherit);
            } else {
                icon.spatial.setCullHint(Spatial.CullHint.Always);
            }
        }

        /**
         * Detaches the node and drops the marker from its layer so the count updates; an emptied
         * layer stays in the panel.
         */
        public void release() {
            node.removeFromParent();
            if( type != null ) {
                MarkerLayer layer = getMarkerLayer(type, false);
                if( layer != null ) {
                    layer.removeMarker(this);
                }
            }
        }
    }

    private class MarkerType {
    }

    /**
     * Pairs the holder spatial with the per-type label multiplier used by updatePosition.
     */
    private class Icon {

        Spatial spatial;
        float labelScale;

        public Icon( Spatial spatial, float labelScale ) {
            this.spatial = spatial;
            this.labelScale = labelScale;
        }
    }

    private class MarkerContainer extends EntityContainer<Marker> {

        public MarkerContainer( EntityData ed ) {
            // Only entities with all three components are tracked, matching what Marker.update
            // reads.
            super(ed, MapMarker.class, Name.class, SpawnPosition.class);
            
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public Marker[] getArray() {
            return super.getArray();
        }

        @Override
        protected Marker addObject( Entity entity ) {
            // We set this client side only data until we have more
            // information.
            Marker result = new Marker(entity);
            // Updating at once sets pos, info, type and icon before the marker is first
            // positioned.
            updateObject(result, entity);
            return result;
        }

        @Override
        protected void updateObject( Marker marker, Entity entity ) {
            // Right now we get all components sent so we can just update
            // everything
            marker.update(entity);
        }

        @Override
        protected void removeObject( Marker marker, Entity entity ) {
            marker.release();
        }
    }

    /**
     * Acts as its own checkbox model; its root node sits under the map layer root only while
     * visible.
     */
    private class MarkerLayer extends DefaultCheckboxModel {

        private String type;
        private boolean visible;
        private Node root;
        private List<Marker> list = new ArrayList<>();
        private Checkbox checkbox;

        public MarkerLayer( String type, boolean visible ) {
            this.type = type;
            this.visible = visible;
            this.root = new Node("layer:" + type);
            // Uses mapLayer, so layers can only be created after initialize has set it.
            resetVisible();

            this.checkbox = new Checkbox(type + " (0)", this);
            // The superclass setter is used so the model state is set without going through
            // setVisible, whose early return would skip the already applied visibility anyway.
            super.setChecked(visible);
        }

        protected void resetLabel() {
            checkbox.setText(type + " (" + list.size() + ")");
        }

        @Override
        public void setChecked( boolean checked ) {
            // Note: this will trigger on both the listeners for the checkbox
            // and any other clients but we also set our visibility here so
            // that we don't have to rely on some other code "knowing".
            super.setChecked(checked);
            setVisible(checked);
        }

        public void setVisible( boolean visible ) {
            // Returning early avoids re-attaching or detaching the root when nothing changed.
            if( this.visible == visible ) {
                return;
            }
            this.visible = visible;
            resetVisible();
        }

        protected void resetVisible() {
            if( visible ) {
                mapLayer.getLayerRoot().attachChild(root);
            } else {
                root.removeFromParent();
            }
        }

        public void addMarker( Marker marker ) {
            list.add(marker);
            root.attachChild(marker.node);
            resetLabel();
        }

        public void removeMarker( Marker marker ) {
            // Only a marker that was in the list is detached and recounted, so releasing it twice
            // does no harm.
            if( list.remove(marker) ) {
                root.detachChild(marker.node);
                resetLabel();
            }
        }
    }
}
