// Stand-in for the app-state library's camera state: keeps the main camera's perspective settings.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.renderer.Camera;

/**
 *  Holds the field of view (degrees) and near/far planes for the application's camera
 *  and applies them while enabled, also after the window changes size.
 */
public class CameraState extends BaseAppState {

    private Camera camera;
    private float fov = 45;
    private float near = 0.1f;
    private float far = 1000;
    private int width;
    private int height;

    public CameraState() {
    }

    public Camera getCamera() {
        return camera;
    }

    public void setFieldOfView( float fov ) {
        this.fov = fov;
        resetCamera();
    }

    public float getFieldOfView() {
        return fov;
    }

    public void setNear( float near ) {
        this.near = near;
        resetCamera();
    }

    public void setFar( float far ) {
        this.far = far;
        resetCamera();
    }

    protected void resetCamera() {
        if( camera == null || !isEnabled() ) {
            return;
        }
        width = camera.getWidth();
        height = camera.getHeight();
        camera.setFrustumPerspective(fov, (float)width / Math.max(1, height), near, far);
    }

    @Override
    protected void initialize( Application app ) {
        this.camera = app.getCamera();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        resetCamera();
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        if( camera.getWidth() != width || camera.getHeight() != height ) {
            resetCamera();
        }
    }
}
