package zenratia.net;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Creates and updates the user's characters.
 */
public interface CharacterSession {

    /**
     *  Creates a character owned by the user with the name and components and
     *  returns its id.
     */
    public EntityId createCharacter( String name, EntityComponent[] components );

    /**
     * Not asynchronous: it returns only after the server has handled the call.
     */
    public void updateCharacter( EntityId characterId, EntityComponent[] components );

    /**
     *  Returns the shape name (composite string) of a character model with the
     *  given Race, HairColor and SkinColor.
     */
    public String getCharacterPreviewShapeId( EntityComponent[] components );
}
