/*
 * A character page that shows a fixed text label in its panel and a separate "TBD" label as its
 * side view; it reads nothing from the character, and onSetCharacter returns false for any
 * character.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackstoryPage extends AbstractCharacterPage {
 
    static Logger log = LoggerFactory.getLogger(BackstoryPage.class);
     
    private Label view = new Label("TBD");
    
    public BackstoryPage() {
        super("Backstory");     
        addChild(new Label("Back story page"));
    }

    @Override   
    protected boolean onSetCharacter( Entity character ) {
        return false;
    }
 
    public Panel getView() {
        return view;
    }
}
