/*
 * A placeholder page with a fixed label and a TBD background view; onSetCharacter returns false
 * for every character, so the page is never offered.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  View page for selecting the character stats.
 *
 *
 */
public class StatsSelectorPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger( StatsSelectorPage.class );

    private Label view;
    
    public StatsSelectorPage() {
        super( "Character Stats" );
        addChild( new Label( "Stats selector page" ) );
        // This label is what getView returns as the background view.
        view = new Label( "TBD" );
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        // This page is never enabled
        return false;
    } 
    
    @Override
    public Panel getView() {
        return view;
    }   
}
