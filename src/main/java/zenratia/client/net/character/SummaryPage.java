/*
 * Shows a closing summary for an existing character with a Play action that ends editing. When the
 * page is attached it reads the Name and Race components, looks up the race type through the race
 * index, and fills ${...} placeholders in that type's summary text before rendering it as
 * markdown. It provides no background view.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.Name;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;

import java.util.HashMap;
import java.util.Map;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.client.ui.MarkdownUtil;
import zenratia.es.Race;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a summary information about the character before they play.
 *   
 */
public class SummaryPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger( SummaryPage.class );
    
    private EntityData ed;
    private RaceTypeIndex races;     
    
    private Label view;
    private int maxTextWidth = 720; 
    
    private Map<String, String> characterAttributes = new HashMap<String, String>();        
    
    public SummaryPage() {
        super( "Character Summary" );
        view = null;
        
        addChild( new Label( "Loading..." ) );        
        // The action refers to play by its name as a string, so renaming play breaks the button.
        setNextActions( new CallMethodAction( "Play", this, "play" ) ); 
    }
    
    @Override
    protected void onInitialize( CharacterEditor parent ) {
        ed = parent.getEntityData();
        races = parent.getRaces();
    }
    
    @Override
    protected boolean onSetCharacter( Entity character ) {
        if( character == null )
            return false;

        // Assumes the earlier edit pages have filled in everything required. 
        return true;
    }  
    
    @Override
    protected void onAttach() {
        characterAttributes.clear();
        // Both Name and Race must already be on the character when the page is attached.
        characterAttributes.put( "name", getComponent(Name.class).getName() );
        
        Race race = getComponent(Race.class);
        RaceType raceType = races.getRace( race.getTypeName(ed) );
        characterAttributes.put( "raceType.name", raceType.getName() ); 
        characterAttributes.put( "raceType.subtype", raceType.getSubtype() ); 
        
        String doc = raceType.getSummary();
        // Plain text replacement per key: with name Tam and race type Elf, a summary of ${name}
        // the ${raceType.name} becomes Tam the Elf; placeholders without a key stay as written.
        for( Map.Entry<String, String> e : characterAttributes.entrySet() ) {
            doc = doc.replace( "${" + e.getKey() + "}", e.getValue() ); 
        }
        log.info( "Summary:\n" + doc );  
        MarkdownUtil.populateContainer(this, maxTextWidth, doc );
    
    }
    
    @Override
    public Panel getView() {
        return view;
    }
    
    protected void play() {
        getCharacterEditor().doneEdit();
    } 
}
