// Stand-in for the maker's voxel world library: common settings of the far views.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.sim.Blackboard;

/**
 *  A plain far view: it keeps its blackboard, material factory, clip distance and mesh
 *  settings and draws nothing, so its triangle count stays 0.
 */
public abstract class AbstractViewState extends BaseAppState {

    private final Blackboard blackboard;
    private MaterialFactory materialFactory;
    private float clipDistance = 1024;
    private boolean wireframe;
    private int radials = 360;
    private double minStep = 1;
    private double growth = 1;
    private float horizontalLimit = 0.01f;
    private float verticalLimit = 0.01f;
    protected final VersionedHolder<Integer> triangleCount = new VersionedHolder<>(0);

    protected AbstractViewState( Blackboard blackboard ) {
        this.blackboard = blackboard;
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    public void setMaterialFactory( MaterialFactory materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

    public void setWireframe( boolean wireframe ) {
        this.wireframe = wireframe;
    }

    public boolean isWireframe() {
        return wireframe;
    }

    public void setRadials( int radials ) {
        this.radials = radials;
    }

    public int getRadials() {
        return radials;
    }

    public void setMinStep( double minStep ) {
        this.minStep = minStep;
    }

    public double getMinStep() {
        return minStep;
    }

    public void setGrowth( double growth ) {
        this.growth = growth;
    }

    public double getGrowth() {
        return growth;
    }

    public void setHorizontalLimit( float horizontalLimit ) {
        this.horizontalLimit = horizontalLimit;
    }

    public float getHorizontalLimit() {
        return horizontalLimit;
    }

    public void setVerticalLimit( float verticalLimit ) {
        this.verticalLimit = verticalLimit;
    }

    public float getVerticalLimit() {
        return verticalLimit;
    }

    public VersionedReference<Integer> getTriangleCount() {
        return triangleCount.createReference();
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
