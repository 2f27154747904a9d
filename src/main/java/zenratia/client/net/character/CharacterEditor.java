/*
 * Hosts the multi-page character editor: a title on top, the current page's panel in the center,
 * its optional view on the right, and Back plus the page's own forward buttons below. It owns the
 * character being edited and writes pending component edits into it, counting real changes so that
 * Back on the first page can ask before discarding. Pages reach shared data through it: entity
 * data, the data and character sessions, and the race and body config indexes, which initialize
 * builds before handing the editor to each page. Navigation moves an index over the enabled pages,
 * and resetPage swaps panels and rebuilds buttons only when the page or the character changes.
 */
package zenratia.client.net.character;

import com.jme3.app.Application;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenratia.character.BodyConfigIndex;
import zenratia.character.RaceTypeIndex;
import zenratia.client.net.LobbyState;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The container that represents the character editor.
 */
public class CharacterEditor extends Container {
 
    static Logger log = LoggerFactory.getLogger(CharacterEditor.class);
    
    /**
     * Fixed page order; pages holds the subset whose isEnabled is true, rebuilt by resetPageList.
     */
    private CharacterPage[] basePages = new CharacterPage[] { new InfoPage("docs/lobby.txt"),
                                                              new RaceSelectorPage(),
                                                              new StatsSelectorPage(),
                                                              new BackstoryPage(),
                                                              new AppearancePage(),
                                                              new SummaryPage() 
                                                            };
    private CharacterPage[] pages;                                                           

    private LobbyState parent;    
    private EntityData ed;
    private InputMapper inputMapper;
    
    private MapEntity character;
    private int currentIndex;
    private CharacterPage currentPage;
    /**
     * The character the current page was last shown for, letting resetPage detect a new character
     * on the same page.
     */
    private MapEntity pageCharacter;
    /**
     * Counts component writes that differed from stored data since the last character switch or
     * save.
     */
    private int changeCount;
    
    private DataSession dataSession;
    private RaceTypeIndex races;
    private BodyConfigIndex bodyConfigs;
    private CharacterSession characterSession;
 
    private Label title;    
    private Container viewPanel;    
    private ActionButton previousButton;
    private Container nextContainer;
    private ActionButton[] nextButtons;

    public CharacterEditor( LobbyState parent ) {
        super(new BorderLayout(), new ElementId("book"));
        this.parent = parent;
        this.ed = ed;
        
        inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Installed on the shared mapper whose character editor group AppearancePage activates.
        CharacterEditorFunctions.initializeDefaultMappings(this.inputMapper);
        
        // Add the elements that will be the same for all
        // character creation pages 
        // (or at least undergo minor modification)    
        this.title = addChild(new Label("Title Here", getElementId().child("title.label")), BorderLayout.Position.North);
    
        // Go ahead and set up the right viewport panel but leave it attached/detached
        // independent of the character page itself.
        this.viewPanel = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.None)),
                                  BorderLayout.Position.East);
        // Thirty units of left inset separate the view panel from the page panel.
        viewPanel.setInsets(new Insets3f(0, 30, 0, 0));                          
                
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)), BorderLayout.Position.South);
        this.previousButton = buttons.addChild(new ActionButton(new CallMethodAction("Back", this, "previousPage")));
        this.nextContainer = buttons.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        
        // Runs with no character yet, so isReadOnly is true and Back starts hidden.
        resetPageList();         
    }

    public Application getApplication() {
        return parent.getApplication();
    }
    
    public void openViewport() {
        parent.getViewState().setEnabled(true);
    }
    
    public void closeViewport() {
        parent.getViewState().setEnabled(false);        
    }
    
    public void resizeViewport( Panel view ) {
        Vector3f pos = view.getWorldTranslation().clone();
        Vector3f scale = view.getWorldScale();
        Vector3f size = view.getSize().clone();
        size.x *= scale.x;
        size.y *= scale.y;
        // Lemur places a panel by its top-left corner while the viewport takes the bottom-left,
        // e.g. top-left (500, 700) with a scaled size of 400 by 600 gives (500, 100).
        pos.y -= size.y;
                        
        parent.getViewState().setPosition(pos, size);        
    }
    
    public Node getViewportRoot() {
        return parent.getViewState().getRoot();
    }
    
    public boolean isReadOnly() {
        // Read only means there is no character or only one page.
        return character == null || pages.length <= 1;
    }
    
    public DataSession getDataSession() {
        return dataSession;
    }
    
    public CharacterSession getCharacterSession() {
        return characterSession;
    }
    
    public EntityData getEntityData() {
        return ed;
    }

    /**
     * The same instance returns early so the current page is not reset. Every base page, enabled
     * or not, sees the new character before the page list is rebuilt, and the change count starts
     * again at zero.
     */
    public void setCharacter( MapEntity character ) {
        if( this.character == character ) {
            return;
        }
        this.character = character;
        
        for( CharacterPage page : basePages ) {        
            page.setCharacter(character);
        }
        changeCount = 0;
        
        resetPageList();
    }
    
    public MapEntity getCharacter() {
        return character;
    }
    
    public void setComponent( EntityComponent component ) {
        if( character == null ) {
            return;
        }
        
        // Before updating the entity data, see if it even makes sense to do so
        EntityComponent original = getBaseComponent(component.getClass());
        // Compares against the stored entity data, not the pending edit. Setting a value back to
        // its original is still written, so the pending edit is undone, but is not counted.
        if( Objects.equals(original, component) ) {
            // Already the same
            character.set(component);
            return;
        }
        log.info("character.set(" + component + ")");
        character.set(component);
        changeCount++;
    }
    
    /**
     * Returns null when there is no character or it has no id yet, as for an unsaved new
     * character.
     */
    public <T extends EntityComponent> T getBaseComponent( Class<T> type ) {
        if( character == null || character.getId() == null ) {
            return null;
        }
        return ed.getComponent(character.getId(), type);
    }

    /**
     * A repeated call with the same data session is ignored; the indexes are built from text the
     * data session returns for each id.
     */
    public void initialize( CharacterSession characterSession, DataSession dataSession ) {
        if( this.dataSession == dataSession ) {
            return;
        }
        this.ed = parent.getEntityData();
        this.characterSession = characterSession;
        this.dataSession = dataSession;
        races = RaceTypeIndex.create(id->dataSession.getText(id), true);
        bodyConfigs = BodyConfigIndex.create(id->dataSession.getText(id));
        
        for( CharacterPage page : basePages ) {        
            page.initialize(this);
        }
    }
    
    public RaceTypeIndex getRaces() {
        return races;
    }
    
    public BodyConfigIndex getBodyConfigs() {
        return bodyConfigs;
    }
 
    protected void nextPage() {
        log.info("nextPage()");
        // Stepping past the end is clamped in resetPage, e.g. at the last of 6 pages index 6
        // becomes 5 and, for the same character, nothing changes.
        currentIndex++;
        resetPage();
    }
    
    protected void previousPage() {
        log.info("previousPage()");
        // On the first page Back means cancel: it cancels at once with no character or no counted
        // changes, and otherwise asks, worded for creation when the character has no id.
        if( currentIndex == 0 ) {
        
            // Then we have two different questions depending
            // on what the situation is...
            if( character == null || changeCount <= 0 ) {
                // No character or no changes, cancel immediate
                parent.cancelEdit();
            } else if( character.getId() == null ) {            
                parent.checkCancelEdit("Cancel character creation?");
            } else {
                parent.checkCancelEdit("Cancel character updates?");
            }
            return;
        }
        
        currentIndex--;
        resetPage();
    }
    
    protected void saveCharacter() {
        parent.saveCharacter();
        // Reset so that Back on the first page cancels without asking until a new change is made.
        changeCount = 0;
    }
 
    protected void doneEdit() {
        log.info("play");
        parent.saveEditAndPlay();
    }

    protected void resetPageList() {
        List<CharacterPage> list = new ArrayList<>();
        for( CharacterPage page : basePages ) {        
            if( !page.isEnabled() ) {
                continue;
            }
            list.add(page);
        }
        // currentIndex is kept, so a shorter list falls back to its last page through the clamp in
        // resetPage.
        pages = list.toArray(new CharacterPage[0]);
        resetPage();
    }
    
    protected void resetPage() {
        if( currentIndex < 0 ) {
            currentIndex = 0;
        } else if( currentIndex >= pages.length ) {
            currentIndex = pages.length-1;
        }
        
        // Staying on the same page for the same character leaves its children and buttons exactly
        // as they are; a new character shows the page afresh.
        if( currentPage == pages[currentIndex] && pageCharacter == character ) {
            return;
        }
        pageCharacter = character;
        
        // Remove the old
        if( currentPage != null ) {
            // The old page's panel and view are removed before the new ones are added, so each
            // slot holds one page at a time.
            removeChild(currentPage.getPanel());
            if( currentPage.getView() != null ) {                   
                viewPanel.removeChild(currentPage.getView());            
            }
        } 
        
        currentPage = pages[currentIndex];

        if( currentPage != null ) {
            addChild(currentPage.getPanel(), BorderLayout.Position.Center);
            if( currentPage.getView() != null ) {                   
                viewPanel.addChild(currentPage.getView());
            }
            title.setText(currentPage.getName());
        
            resetButtons();        
        }
    }
    
    protected void resetButtons() {
        // Back is hidden by its cull hint rather than removed, so the button row keeps its layout.
        if( isReadOnly() ) {
            previousButton.setCullHint(Spatial.CullHint.Always);
        } else {
            previousButton.setCullHint(Spatial.CullHint.Inherit);
        }
        // Forward buttons are rebuilt from the page's actions each time, one button per action.
        nextContainer.clearChildren();
        
        if( currentPage != null ) {
            Action[] next = currentPage.getNextActions();
            nextButtons = new ActionButton[next.length];
            for( int i = 0; i < nextButtons.length; i++ ) {
                nextButtons[i] = new ActionButton(next[i]);
                nextContainer.addChild(nextButtons[i]);
            }
        }
    }  
}
