package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.*;

/**
 *  The last single-player game: world folder, user id, user entity and character, stored
 *  by ConfigurationState under "lastGame" so it can be continued after a restart.
 */
public class GameInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String worldDir;
    public final String userId;
    public final transient EntityId userEntity;
    public final transient EntityId character;

    public GameInfo( String worldDir, String userId, EntityId userEntity, EntityId character ) {
        this.worldDir = worldDir;
        this.userId = userId;
        this.userEntity = userEntity;
        this.character = character;
    }

    public String getWorldDir() {
        return worldDir;
    }

    // Entity ids are stored as their long values, so this does not depend on EntityId
    // being serializable.
    private Object writeReplace() {
        return new Stored(this);
    }

    private static class Stored implements Serializable {
        private static final long serialVersionUID = 1L;
        private String worldDir;
        private String userId;
        private Long userEntity;
        private Long character;

        Stored( GameInfo info ) {
            this.worldDir = info.worldDir;
            this.userId = info.userId;
            this.userEntity = info.userEntity == null ? null : info.userEntity.getId();
            this.character = info.character == null ? null : info.character.getId();
        }

        private Object readResolve() {
            return new GameInfo(worldDir, userId,
                                userEntity == null ? null : new EntityId(userEntity),
                                character == null ? null : new EntityId(character));
        }
    }

    @Override
    public String toString() {
        return "GameInfo[worldDir=" + worldDir + ", userId=" + userId + ", userEntity=" + userEntity
                + ", character=" + character + "]";
    }
}
