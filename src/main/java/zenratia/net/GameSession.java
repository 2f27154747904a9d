package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.MovementInput;

/**
 *  The in-game part of a connection: the avatar, its movement, actions run on
 *  entities, shell commands and the player's stored designs.  Answers come
 *  back through GameSessionListener.
 */
public interface GameSession {

    /**
     * Not asynchronous, so it blocks until the server answers.
     */
    public EntityId getAvatar();

    @Asynchronous
    public void setMovementInput( MovementInput input );

    /**
     *  Runs a command of the avatar such as "activateSecondary" or "record".
     */
    @Asynchronous
    public void executeCommand( String command, EntityId target, Object... args );

    /**
     *  Runs the named action on the target entity, e.g. "drop", "Wear", "place".
     */
    @Asynchronous
    public void runAction( EntityId target, String action, Object... args );

    /**
     *  Runs a server shell command line; output comes back as console messages.
     */
    @Asynchronous
    public void executeShell( String command );

    /**
     * Blocks until the server answers, and the array must fit jME's message limit after
     * compression.
     */
    public CellArray getCellArray( CellArrayId id );

    /**
     * Blocks until the server has handled the save. A null id in the data creates a new entity.
     */
    public void saveBlueprintData( BlueprintData data );

    public void saveAssemblyBlueprintData( AssemblyBlueprintData data );

    /**
     * Blocks until the server answers. The cells use the FabricUtils packing.
     */
    public void saveClothingData( ClothingData data );
}
