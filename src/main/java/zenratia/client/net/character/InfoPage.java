/*
 * Shows a text document from the data session, looked up by its id and rendered as markdown, on a
 * page that applies only while a new character is being created.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.Label;

import zenratia.client.ui.MarkdownUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A character page that displays information retrieved from the server.
 *   
 */
public class InfoPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger( InfoPage.class );
    
    private Entity character;
    private String infoId;
    private int maxTextWidth = 720; 
    
    public InfoPage( String infoId ) {
        super( "Character Selection" );
        this.infoId = infoId;
        
        addChild( new Label( "Loading..." ) );        
        setEnabled(true);

        setNextActions();
    }
    
    @Override
    protected void onInitialize( CharacterEditor parent ) {
        // The document is fetched when the editor initializes the page; until then only the
        // Loading label shows, and an unknown id adds a not-found label instead.
        String doc = parent.getDataSession().getText(infoId);
        if( doc == null ) {
            addChild( new Label( "Document not found:" + infoId ) );
        } else {
            MarkdownUtil.populateContainer(this, maxTextWidth, doc);
        }        
    }
    
    @Override
    protected boolean onSetCharacter( Entity character ) {
        // We are ONLY used for character creation
        return character == null;
    }  
}
