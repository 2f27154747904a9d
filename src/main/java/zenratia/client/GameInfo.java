package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.Serializable;

/**
 *  The last single-player game: world folder, user id, user entity and character, stored
 *  by ConfigurationState under "lastGame" so it can be continued after a restart.
 */
public class GameInfo implements Serializable {

    /**
     * Fixed version id: stored games stay readable while the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public final String worldDir;
    public final String userId;
    public final EntityId userEntity;
    public final EntityId character;

    public GameInfo( String worldDir, String userId, EntityId userEntity, EntityId character ) {
        this.worldDir = worldDir;
        this.userId = userId;
        this.userEntity = userEntity;
        this.character = character;
    }

    /**
     * MainMenuState compares this with a world's directory to decide whether the last game
     * applies.
     */
    public String getWorldDir() {
        return worldDir;
    }

    @Override
    public String toString() {
        return "GameInfo[worldDir=" + worldDir + ", userId=" + userId + ", userEntity=" + userEntity
                + ", character=" + character + "]";
    }
}
