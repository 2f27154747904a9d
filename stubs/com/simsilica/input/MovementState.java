// Stand-in for the input library's movement state: WASD walking and mouse look steering a movement target.
package com.simsilica.input;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Owns the "Movement" input group: W/S (or the arrow keys) walk forward and back,
 *  A/D strafe, Shift runs and the mouse turns (yaw) and tilts (pitch, kept within
 *  straight up and down).  While enabled it hides the cursor, keeps the group
 *  active and each frame hands the look rotation and the speed-scaled forces to
 *  the movement target.
 */
public class MovementState extends BaseAppState implements AnalogFunctionListener, StateFunctionListener {

    public static final String GROUP = "Movement";
    public static final FunctionId F_MOVE = new FunctionId(GROUP, "Move");
    public static final FunctionId F_STRAFE = new FunctionId(GROUP, "Strafe");
    public static final FunctionId F_RUN = new FunctionId(GROUP, "Run");
    public static final FunctionId F_YAW = new FunctionId(GROUP, "Look Yaw");
    public static final FunctionId F_PITCH = new FunctionId(GROUP, "Look Pitch");

    private static final double LOOK_SCALE = 0.5;
    private static final double MAX_PITCH = Math.PI * 0.5 - 0.01;

    private InputMapper inputMapper;
    private AbstractMovementTarget target;
    private double walkSpeed = 3;
    private double runSpeed = 10;
    private double yaw;
    private double pitch;
    private boolean invertPitch;
    private int forward;
    private int left;
    private boolean running;
    private final Quatd rotation = new Quatd();
    private final Vec3d forces = new Vec3d();

    public MovementState() {
    }

    public void setMovementTarget( AbstractMovementTarget target ) {
        this.target = target;
        if( target != null ) {
            target.setRotation(updateRotation());
        }
    }

    public void setWalkSpeed( double walkSpeed ) {
        this.walkSpeed = walkSpeed;
    }

    public void setRunSpeed( double runSpeed ) {
        this.runSpeed = runSpeed;
    }

    public void setInvertPitch( boolean invertPitch ) {
        this.invertPitch = invertPitch;
    }

    public double getYaw() {
        return yaw;
    }

    /**
     *  Sets the heading in radians, wrapped to -PI..PI.
     */
    public void setYaw( double yaw ) {
        this.yaw = Math.atan2(Math.sin(yaw), Math.cos(yaw));
        pushRotation();
    }

    public double getPitch() {
        return pitch;
    }

    /**
     *  Sets the tilt in radians (positive looks down), clamped short of straight up or down.
     */
    public void setPitch( double pitch ) {
        this.pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
        pushRotation();
    }

    private Quatd updateRotation() {
        return rotation.fromAngles(pitch, yaw, 0);
    }

    private void pushRotation() {
        updateRotation();
        if( target != null ) {
            target.setRotation(rotation);
        }
    }

    @Override
    public void valueActive( FunctionId func, double value, double tpf ) {
        if( !isEnabled() ) {
            return;
        }
        if( func == F_YAW ) {
            setYaw(yaw + value * LOOK_SCALE);
        } else if( func == F_PITCH ) {
            setPitch(pitch + (invertPitch ? value : -value) * LOOK_SCALE);
        }
    }

    @Override
    public void valueChanged( FunctionId func, InputState value, double tpf ) {
        if( func == F_MOVE ) {
            forward = value.asNumber();
        } else if( func == F_STRAFE ) {
            left = value.asNumber();
        } else if( func == F_RUN ) {
            running = value == InputState.Positive;
        }
    }

    @Override
    protected void initialize( Application app ) {
        this.inputMapper = GuiGlobals.getInstance().getInputMapper();
        if( !inputMapper.hasMappings(F_MOVE) ) {
            inputMapper.map(F_MOVE, KeyInput.KEY_W);
            inputMapper.map(F_MOVE, KeyInput.KEY_UP);
            inputMapper.map(F_MOVE, InputState.Negative, KeyInput.KEY_S);
            inputMapper.map(F_MOVE, InputState.Negative, KeyInput.KEY_DOWN);
        }
        if( !inputMapper.hasMappings(F_STRAFE) ) {
            inputMapper.map(F_STRAFE, KeyInput.KEY_A);
            inputMapper.map(F_STRAFE, KeyInput.KEY_LEFT);
            inputMapper.map(F_STRAFE, InputState.Negative, KeyInput.KEY_D);
            inputMapper.map(F_STRAFE, InputState.Negative, KeyInput.KEY_RIGHT);
        }
        if( !inputMapper.hasMappings(F_RUN) ) {
            inputMapper.map(F_RUN, KeyInput.KEY_LSHIFT);
            inputMapper.map(F_RUN, KeyInput.KEY_RSHIFT);
        }
        if( !inputMapper.hasMappings(F_YAW) ) {
            inputMapper.map(F_YAW, InputState.Negative, Axis.MOUSE_X);
        }
        if( !inputMapper.hasMappings(F_PITCH) ) {
            inputMapper.map(F_PITCH, Axis.MOUSE_Y);
        }
        inputMapper.addStateListener(this, F_MOVE, F_STRAFE, F_RUN);
        inputMapper.addAnalogListener(this, F_YAW, F_PITCH);
    }

    @Override
    protected void cleanup( Application app ) {
        inputMapper.removeStateListener(this, F_MOVE, F_STRAFE, F_RUN);
        inputMapper.removeAnalogListener(this, F_YAW, F_PITCH);
    }

    @Override
    protected void onEnable() {
        inputMapper.activateGroup(GROUP);
        GuiGlobals.getInstance().releaseCursorEnabled(this);
    }

    @Override
    protected void onDisable() {
        inputMapper.deactivateGroup(GROUP);
        forward = 0;
        left = 0;
        running = false;
        GuiGlobals.getInstance().requestCursorEnabled(this);
    }

    @Override
    public void update( float tpf ) {
        if( target == null ) {
            return;
        }
        double speed = running ? runSpeed : walkSpeed;
        forces.set(left, 0, forward);
        if( forward != 0 && left != 0 ) {
            forces.multLocal(Math.sqrt(0.5));
        }
        forces.multLocal(speed);
        target.move(updateRotation(), forces, tpf);
    }
}
