package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Panel;

public interface CharacterPage {

    /**
     * Called once with the owning editor before the page is shown.
     */
    public void initialize( CharacterEditor editor );
    
    /**
     *  Set the character currently being edited.  If character is
     *  null then the state of the page should be reset to clear
     *  anything that may be left over.
     */
    public void setCharacter( Entity character );
 
    public boolean isEnabled();
    
    public Panel getPanel();

    /**
     *  Returns a view that should be rendered in the background
     *  for this page if any.
     */
    public Panel getView();

    public String getName();
    
    /**
     * Actions offered as buttons for moving on from this page; may change while the page is
     * showing.
     */
    public Action[] getNextActions();    

}
