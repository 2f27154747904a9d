/*
 * Lets the player pick a race from the race index and then one of its subtypes. resetRaces groups
 * the index entries by race name into the selector list, description text, subtype text and
 * thumbnails; each time the selection changes, resetRaceInfo shows the picture and text for that
 * name and builds one action per subtype. Running an action stores a Race component for that
 * entry's base id and moves the editor to the next page.
 */
package zenratia.client.net.character;

import com.google.common.base.Strings;
import com.jme3.math.Vector2f;
import com.simsilica.es.Entity;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.client.ui.MarkdownUtil;
import zenratia.es.Race;
import zenratia.text.md.MarkdownBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  View page for selecting the character race.
 *
 *
 */
public class RaceSelectorPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger( RaceSelectorPage.class );

    public static final String DEFAULT_THUMBNAIL = "Interface/human-thumb1.jpg";
    
    private RaceTypeIndex raceIndex;
    /**
     * Backs the selector; each race name appears once even when several index entries share it.
     */
    private VersionedList<String> raceList = new VersionedList<String>();
    private Selector<String> race;
    private VersionedReference<String> currentRaceRef;
    private Container raceDescription;
    private Label view;
    
    private Map<String, MarkdownBuffer> raceText = new HashMap<String, MarkdownBuffer>();
    /**
     * Keyed by race name and subtype joined with a hyphen, such as Human-Highland.
     */
    private Map<String, MarkdownBuffer> subtypeText = new HashMap<String, MarkdownBuffer>();

    private Map<String, String> thumbnails = new HashMap<String, String>();    
    private int maxTextWidth = 720; 

    
    public RaceSelectorPage() {
        super( "Select a Race" ); 

        view = new Label( "" );
        IconComponent icon = new IconComponent( DEFAULT_THUMBNAIL );
        // The icon is sized 300 by 600 here and again in resetRaceInfo, so the background view
        // keeps one size across selections.
        icon.setIconSize( new Vector2f( 300, 600 ) );                     
        view.setIcon(icon);
               
        Container props = addChild( new Container( new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.None) ) );
        props.addChild( new Label( "Race:" ) );
        race = props.addChild( new Selector( raceList ), 1 );
        
        props.setInsets( new Insets3f( 5, 5, 10, 5 ) );
 
        currentRaceRef = race.createSelectedItemReference();
 
        raceDescription = addChild( new Container( new ElementId("book.page") ) );
    }

    @Override
    protected void onInitialize( CharacterEditor parent ) {
        raceIndex = parent.getRaces();
        resetRaces();
    }
    
    @Override
    protected boolean onSetCharacter( Entity character ) {

        Race race = getBaseComponent(Race.class);
        log.info("race:" + race);
        // The page is offered only for an existing character whose Race component getBaseComponent
        // reports as still unset.
        return character != null && race == null;
    }  

    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);

        // update returns true only when the selected item changed since the last check, so the
        // race info is rebuilt once per change rather than every frame.
        if( currentRaceRef.update() ) {
            resetRaceInfo();
        }
    }

    @Override
    public Panel getView() {
        return view;
    }
    
    protected void resetRaces() {
        // All four collections are cleared first so a repeat call rebuilds them from the index
        // without leftovers.
        raceList.clear();
        raceText.clear();
        thumbnails.clear();
        subtypeText.clear();
        for( RaceType race : raceIndex.getRaces() ) {
            
            String name = race.getName();
            
            // Only list each race name once, in the order first seen
            if( raceList.indexOf(name) < 0 ) {
                raceList.add( name );
            }
            
            // Descriptions of entries sharing a name are appended into one buffer: Human/Highland
            // and Human/Lowland give a single Human entry whose text holds both descriptions in
            // index order.
            MarkdownBuffer text = raceText.get(name);
            if( text == null ) {
                text = new MarkdownBuffer();
                raceText.put(name, text);
            }
   
            String description = race.getDescription();
            if( !Strings.isNullOrEmpty(description) ) {
                text.append(description);
            }            

            String subtype = race.getSubtype();
            String subtypeDesc = race.getSubtypeDescription();
            if( subtypeDesc != null ) {
                subtypeText.put(name + "-" + subtype,  new MarkdownBuffer( subtypeDesc ));            
            }
                          
            if( !Strings.isNullOrEmpty(race.getImageId()) ) {
                // When several entries of a race have an image, the last one in index order wins.
                thumbnails.put( name, race.getImageId() );
            } 
        }
    }
    
    protected void resetRaceInfo() {
        String name = race.getSelectedItem();
        
        String imageId = thumbnails.get(name); 
        // A race without an image falls back to the default thumbnail.
        if( imageId == null ) {
            imageId = DEFAULT_THUMBNAIL;
        }
        IconComponent icon = new IconComponent( imageId );
        icon.setIconSize( new Vector2f( 300, 600 ) );                     
        view.setIcon(icon);
 
        MarkdownBuffer md = raceText.get(name);
        MarkdownUtil.populateContainer( raceDescription, maxTextWidth, md);
        
        List<Action> actions = new ArrayList<Action>();
        Map<String, MarkdownBuffer> nested = new LinkedHashMap<String, MarkdownBuffer>();       
        for( RaceType race : raceIndex.getRaces() ) {
                            
            String raceName = race.getName();
            if( !name.equals(raceName) )
                continue;

            // We have a matching race name, so we will add a nested description
            // or an actionable button            
            String type = race.getSubtype();
            
            // There may be multiple subtypes... build a button for each.
            actions.add( new SelectSubtypeAction( race.getBaseId(), name, type ) );
                                           
            // Only subtypes with their own description get a tab; the LinkedHashMap keeps tabs in
            // index order, and a repeated subtype keeps its first position but takes the later
            // text.
            MarkdownBuffer sub = subtypeText.get(name + "-" + type); 
            if( sub != null ) {
                nested.put(type, sub);
            }
        }

        // Then if there are any subtypes to describe...
        if( !nested.isEmpty() ) {
        
            TabbedPanel tabs = new TabbedPanel( new ElementId( "book.tabbedPanel" ), null );
            
            for( Map.Entry<String, MarkdownBuffer> e : nested.entrySet() ) {
                Container tab = MarkdownUtil.createContainer( new ElementId( "book.page") );
                MarkdownUtil.populateContainer(tab, maxTextWidth, e.getValue() );
                tabs.addTab( e.getKey(), tab );
            }
    
            raceDescription.addChild(tabs); 
        }
        // Each matching index entry yields one action, labelled like Select:Human - Highland;
        // resetButtons lets the editor show the new set.
        setNextActions( actions.toArray(new Action[0]) );
        getCharacterEditor().resetButtons();
    }
      
    protected void saveRaceAndType( String baseId ) {
    
        log.info( "saveRaceAndType(" + baseId + ")" );
    
        // The Race component is built from the base id through the entity data, then the editor
        // advances, so choosing a subtype both saves and moves on.
        setComponent( Race.create(baseId, getEntityData()) ); 
 
        getCharacterEditor().nextPage();  
    } 

    protected class SelectSubtypeAction extends EmptyAction {
    
        private String baseId;
        private String race;
        private String subtype;
        
        public SelectSubtypeAction( String baseId, String race, String subtype ) {   
            super( "Select:" + race + " - " + subtype );
            this.baseId = baseId;
            this.race = race;
            this.subtype = subtype;
        }
        
        @Override
        public void execute( Button source ) {
            // Only the base id reaches the saved component; the race and subtype names feed the
            // button label.
            saveRaceAndType( baseId );        
        }
    }    
}
