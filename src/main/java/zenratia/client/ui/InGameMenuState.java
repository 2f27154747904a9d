/*
 * Runs the in-game pause menu as a modal popup and builds a debug panel of rendering and
 * level-of-detail controls. The state starts disabled: enabling it queues centering and display of
 * the popup, and disabling it removes the popup. initialize() wires the menu buttons to this
 * class's methods by name. It also applies startup values from ZenratiaConfig to other app states
 * before binding property editors to them, then hosts the debug container inside
 * GameSettingsState's debug panel until cleanup. The terrain-level property drives
 * resetTerrainLevel(), which switches the terrain states and the fog and clip distances together.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.WorldViewState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The IN-GAME menu state (and debug).
 *
 */
public class InGameMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(InGameMenuState.class);

    /**
     * Popup root holding the title and menu buttons; it is shown in onEnable() and detached in
     * onDisable().
     */
    private Container window;
    /**
     * Lives in the GameSettingsState debug panel, not in the popup; its updateLogicalState
     * override drives updateCounts().
     */
    private Container inGameDebug;    
    private Label farTerrainTriangleCountLabel;
    /**
     * Each count reference pairs with the label above it; update() reports a change since the last
     * check, so a label's text is rebuilt only when its count moved.
     */
    private VersionedReference<Integer> farTerrainTriangleCount;
    private Label farFluidTriangleCountLabel;
    private VersionedReference<Integer> farFluidTriangleCount;
    private Label nearTriangleCountLabel;
    private VersionedReference<Integer> nearTriangleCount;
    
    /**
     * 0 disables both terrain states, 1 enables near terrain only, and 2 enables near and far
     * terrain. Because the field starts at 2, a startup value of 2 hits the equality check in
     * setTerrainLevel() and resetTerrainLevel() is not run.
     */
    private int terrainLevel = 2;
    
    public InGameMenuState() {
        // Starting disabled keeps the popup hidden when the state is attached; toggleEnabled() or
        // setEnabled(true) shows it.
        setEnabled(false);
    }    
  
    public void toggleEnabled() {
        setEnabled(!isEnabled());  
    }
    
    protected void resume() {
        // Nothing here disables this state; closing the menu is left to however the session
        // handles the trigger.
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }
    
    protected void leaveWorld() {
        log.info( "Leave world..." );
        // Unlike exit(), this ends only the session and leaves the application running.
        getState(GameSessionState.class).exit();
    } 
    
    protected void settings() {
        // Hide ourselves
        setEnabled(false);
            
        // The state is disabled first, so onDisable() removes the popup before the settings menu
        // is requested.
        getState(GameSessionState.class)
            .trigger(GameSessionState.T_OPEN_SETTINGS_MENU);
    }
    
    protected void exit() {
        log.info("Exit.");
        // The session is exited before the application is stopped.
        getState(GameSessionState.class).exit();
        getApplication().stop();
    }
  
    @Override
    protected void initialize( Application app ) {
    
        window = new Container(new ElementId("popup"));
        window.addChild(new Label("Game Menu", new ElementId("window.title")));
        
        Container menu = window.addChild(new Container());
        // CallMethodAction looks up the target method by name, so renaming resume, leaveWorld,
        // settings or exit breaks its button; only the last button passes an explicit label.
        menu.addChild(new ActionButton(new CallMethodAction(this, "resume")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "leaveWorld")));       
        menu.addChild(new ActionButton(new CallMethodAction(this, "settings")));        
        menu.addChild(new ActionButton(new CallMethodAction("Exit Game", this, "exit")));      
        
        // Add the in-game debug setting panel
        inGameDebug = new Container(new SpringGridLayout(Axis.X, Axis.Y)) {
                @Override
                public void updateLogicalState( float tpf ) {
                    super.updateLogicalState(tpf);
                    // Runs on every logical update while the debug container is attached, so the
                    // triangle labels track the live meshes.
                    updateCounts();
                }
            };

        ZenratiaConfig config = ZenratiaConfig.getInstance();

        Container column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)));
        column.setInsets(new Insets3f(0, 5, 0, 5));
        
        // Each section gets its own PropertyPanel in the column; the variable is reassigned for
        // each new group.
        PropertyPanel panel = column.addChild(new PropertyPanel(null));

        
        // Passing true to getState makes a missing state throw here. The pattern used throughout
        // is to apply the config value first and then bind the editor, so the panel opens showing
        // the configured value.
        getState(HudStatsState.class, true)
            .setEnabled(config.getStartupSetting("HudStatsState.enabled", true));
        
        panel.addBooleanProperty("Show Debug HUD",
                                 getState(HudStatsState.class, true), "enabled");
        
        panel.addBooleanProperty("Shader Debug/Test Mode",
                                 getState(WorldViewState.class, true), "debugTestEnabled");                
        
        column.addChild(new Label("Blocks:"));
        panel = column.addChild(new PropertyPanel(null));
        panel.addBooleanProperty("Enabled",
                                 getState(WorldViewState.class, true), "enabled");
        // The view radius is edited in whole steps from 1 to 7; resetTerrainLevel() reads it for
        // level 0.
        panel.addIntProperty("Clip",
                             getState(WorldViewState.class, true), "viewRadius",
                             1, 7, 1);

        getState(WorldViewState.class, true)
            .setSmoothLighting(config.getStartupSetting("WorldViewState.smoothLighting", true));
        panel.addBooleanProperty("Smooth Lighting",
                                 getState(WorldViewState.class, true), "smoothLighting");

        getState(WorldViewState.class, true)
            .setShowFlora(config.getStartupSetting("WorldViewState.showFlora", true));
        panel.addBooleanProperty("Flora Enabled", 
                                 getState(WorldViewState.class, true), "showFlora");

        getState(WorldViewState.class, true)
            .setShowGrid(config.getStartupSetting("WorldViewState.showGrid", false));
        panel.addBooleanProperty("Show Grid", 
                                 getState(WorldViewState.class, true), "showGrid");

        panel.addBooleanProperty("View Mask Debug",
                                 getState(WorldViewState.class, true), "maskDebug");

        column.addChild(new Label("Level of Detail:"));
        panel = column.addChild(new PropertyPanel(null));
        getState(TreeState.class, true)
            .setEnabled(config.getStartupSetting("TreeState.enabled", true));
        panel.addBooleanProperty("Far Trees", 
                                 getState(TreeState.class, true), "enabled");

        getState(PointCloudState.class, true)
            .setEnabled(config.getStartupSetting("PointCloudState.enabled", true));
        panel.addBooleanProperty("Far Structures", 
                                 getState(PointCloudState.class, true), "enabled");

        // The config stores the level as a double and it is truncated; for example, 1.9 becomes
        // level 1.
        setTerrainLevel2(config.getStartupSetting("DebugSettings.terrainLevel", 2.0));
        // Bound to this object's terrainLevel getter and setter, so edits go through
        // setTerrainLevel() and re-apply the level.
        panel.addIntProperty("Terrain Level", this, "terrainLevel", 0, 2, 1);
        

        column.addChild(new Label("Sky:"));
        panel = column.addChild(new PropertyPanel(null));
        getState(EnvironmentState.class, true)
            .setEnabled(config.getStartupSetting("EnvironmentState.enabled", true));
        panel.addBooleanProperty("Enabled", 
                                 getState(EnvironmentState.class, true), "enabled");
        getState(EnvironmentState.class, true)
            .setStarsEnabled(config.getStartupSetting("EnvironmentState.starsEnabled", true));
        panel.addBooleanProperty("Show Stars", 
                                 getState(EnvironmentState.class, true), "starsEnabled");
                                 
                                 
        column.addChild(new Label("Camera:"));
        panel = column.addChild(new PropertyPanel(null));
        // The default is widened to double to match the double overload of getStartupSetting, then
        // narrowed back to float for the camera.
        double fov = config.getStartupSetting("Camera.fov", (double)GameConstants.DEFAULT_FOV);
        getState(CameraState.class, true).setFieldOfView((float)fov);
        // Unlike the other lookups, this getState call has no failOnMiss flag; the editor steps
        // the field of view by 5 between 15 and 180.
        panel.addFloatProperty("FoV", 
                               getState(CameraState.class), "fieldOfView",
                               15, 180, 5);
                               
 
        // An empty label pads the bottom of the column.
        column.addChild(new Label(""));
 
        TerrainState terrain = getState(TerrainState.class);
        FarTerrainState farTerrain = getState(FarTerrainState.class);
        // The count references are fetched once here; the labels created below read their first
        // values from them.
        this.farTerrainTriangleCount = farTerrain.getTerrainTriangleCount();
        this.farFluidTriangleCount = farTerrain.getFluidTriangleCount();
        this.nearTriangleCount = terrain.getTriangleCount();
                               
        // This is the second column in the X-axis grid, holding the near and far terrain mesh
        // controls.
        column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even)));
        column.setInsets(new Insets3f(0, 5, 0, 5));       
       
        
        column.addChild(new Label("Mid Terrain:"));
        panel = column.addChild(new PropertyPanel(null));
        panel.addBooleanProperty("Wire Frame", terrain, "wireframe");
        // Radials range from 90 to 1440 in steps of 90; the far terrain section below uses the
        // same range.
        panel.addIntProperty("Radials", terrain, "radials", 
                             90, 12*120, 90);
        panel.addDoubleProperty("Ring Min. Step", terrain, "minStep", 
                               0.1, 5, 0.1);
        panel.addDoubleProperty("Ring Growth", terrain, "growth", 
                                0.1, 5, 0.1);
        panel.addFloatProperty("Horz. Limit", terrain, "horizontalLimit",
                                0, 1, 0.001f);
        panel.addFloatProperty("Vert. Limit", terrain, "verticalLimit", 
                                0, 1, 0.001f);
                                
        panel.getContainer().addChild(new Label("Mesh:"));
        // addChild with column index 1 places the count beside the "Mesh:" label in the panel's
        // grid.
        this.nearTriangleCountLabel = 
                panel.getContainer().addChild(new Label(String.format("%,d tris", nearTriangleCount.get())), 1);

       
        column.addChild(new Label("Far Terrain:"));
        panel = column.addChild(new PropertyPanel(null));
        panel.addBooleanProperty("Wire Frame", farTerrain, "wireframe");
        panel.addIntProperty("Radials", farTerrain, "radials", 
                             90, 12*120, 90);
        panel.addDoubleProperty("Ring Min. Step", farTerrain, "minStep", 
                               0.1, 5, 0.1);
        panel.addDoubleProperty("Ring Growth", farTerrain, "growth", 
                                0.1, 5, 0.1);
        panel.addFloatProperty("Horz. Limit", farTerrain, "horizontalLimit",
                                0, 1, 0.001f);
        panel.addFloatProperty("Vert. Limit", farTerrain, "verticalLimit", 
                                0, 1, 0.001f);
                                
        panel.getContainer().addChild(new Label("Terrain mesh:"));
        this.farTerrainTriangleCountLabel = 
                panel.getContainer().addChild(new Label(String.format("%,d tris", farTerrainTriangleCount.get())), 1);
        panel.getContainer().addChild(new Label("Fluid mesh:"));
        this.farFluidTriangleCountLabel = 
                panel.getContainer().addChild(new Label(String.format("%,d tris", farFluidTriangleCount.get())), 1);

        column.addChild(new Label(""));
       
        // The debug controls appear in the settings screen's debug panel, and cleanup() removes
        // them again.
        getState(GameSettingsState.class)
                .getDebugPanel().addChild(inGameDebug);
    }
    
    /**
     *  Sets the terrain level from a double value, truncated to an int.
     */
    public void setTerrainLevel2( double terrainLevel ) {
        // The cast truncates toward zero; for example, 2.7 becomes 2 and -0.5 becomes 0.
        setTerrainLevel((int)terrainLevel);
    }    
    
    public void setTerrainLevel( int terrainLevel ) {
        // Skipping equal values avoids re-applying the same enable flags and distances.
        if( this.terrainLevel == terrainLevel )
            return;
        this.terrainLevel = terrainLevel;
        resetTerrainLevel();
    }    
    
    public int getTerrainLevel() {
        return terrainLevel;
    }
    
    protected void resetTerrainLevel() {
        // FogSettings comes from the session blackboard, so fog changes here affect that shared
        // object.
        FogSettings fogSettings = getState(GameSessionState.SESSION_BLACKBOARD, BlackboardState.class, true).get(FogSettings.class);
        // Any value other than 0 or 1 falls to default, so 2, 3 and negative values all select
        // near plus far terrain.
        switch( terrainLevel ) {
            case 0:
                getState(FarTerrainState.class).setEnabled(false);
                getState(TerrainState.class).setEnabled(false);
                // With no terrain meshes, fog and the clip distances shrink to the block view
                // radius; for example, a radius of 3 gives 3 * LEAF_SIZE. The radius is read only
                // now, so later edits to Clip do not move the fog until the level is applied
                // again.
                fogSettings.setFogDistance(getState(WorldViewState.class, true).getViewRadius() * WorldGrids.LEAF_SIZE);
                getState(PointCloudState.class).setClipDistance(getState(WorldViewState.class, true).getViewRadius() * WorldGrids.LEAF_SIZE);
                getState(TreeState.class).setClipDistance(getState(WorldViewState.class, true).getViewRadius() * WorldGrids.LEAF_SIZE);
                break;
            case 1:
                getState(FarTerrainState.class).setEnabled(false);
                getState(TerrainState.class).setEnabled(true);
                
                // Near terrain only: fog and the far-tree and far-structure clipping sit at 16
                // leaves.
                fogSettings.setFogDistance(16 * WorldGrids.LEAF_SIZE);
                getState(PointCloudState.class).setClipDistance(16*WorldGrids.LEAF_SIZE);
                getState(TreeState.class).setClipDistance(16*WorldGrids.LEAF_SIZE);
                break;
            default:
                getState(TerrainState.class).setEnabled(true);
                getState(FarTerrainState.class).setEnabled(true);
                
                // With far terrain on, the distances widen to 96 leaves.
                fogSettings.setFogDistance(96 * WorldGrids.LEAF_SIZE);
                getState(PointCloudState.class).setClipDistance(96*WorldGrids.LEAF_SIZE);
                getState(TreeState.class).setClipDistance(96*WorldGrids.LEAF_SIZE);
                break;
        }    
    }
    
    protected void updateCounts() {
        // Each reference is checked on its own, so one changed count updates only its own label.
        if( farTerrainTriangleCount.update() ) {
            farTerrainTriangleCountLabel.setText(String.format("%,d tris", farTerrainTriangleCount.get()));
        }
        if( farFluidTriangleCount.update() ) {
            farFluidTriangleCountLabel.setText(String.format("%,d tris", farFluidTriangleCount.get()));
        }
        if( nearTriangleCount.update() ) {
            nearTriangleCountLabel.setText(String.format("%,d tris", nearTriangleCount.get()));
        }
    }
      
    @Override
    protected void cleanup( Application app ) {
        getState(GameSettingsState.class).getDebugPanel().removeChild(inGameDebug);        
    }

    @Override
    protected void onEnable() {
        // enqueue defers centering and popup display to a later pass on the application's update
        // thread instead of running them inside onEnable().
        getApplication().enqueue(() -> {
            getState(GuiState.class).center(window);
            
     
            // The popup is modal, drawn over a black backdrop at 75% alpha.
            GuiGlobals.getInstance().getPopupState()
                      .showModalPopup(window, new ColorRGBA(0,0,0,0.75f));
        });
                    
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        // Every disable path, including settings() and toggleEnabled(), closes the popup through
        // this call.
        window.removeFromParent();
    }
}
