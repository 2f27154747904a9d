/*
 * Base for character-editor pages, built as a Lemur Container that keeps the editor, the current
 * character entity and an enabled flag. Lifecycle points go to overridable hooks: onInitialize
 * from initialize, onAttach or onDetach from setParent, and onSetCharacter from setCharacter.
 * Component reads fall back from the character to the editor's base component. Writes and entity
 * data go through the editor. Each page starts with one "Continue" action that calls its nextPage
 * method by name.
 */
package zenratia.client.net.character;

import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.GuiLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.ui.MarkdownUtil;
import zenratia.net.DataSession;

/**
 *  This is a GUI container whose views can be selected from the
 *  character editor.
 *
 */
public abstract class AbstractCharacterPage extends Container implements CharacterPage {

    public static final ElementId ELEMENT_ID = new ElementId("book.page");

    private CharacterEditor editor;
    private String name;
    private Entity character;
    private boolean enabled;
    private Action[] nextActions;

    protected AbstractCharacterPage( String name ) {
        this(name, MarkdownUtil.createLayout(), ELEMENT_ID);
    }

    protected AbstractCharacterPage( String name, GuiLayout layout ) {
        this(name, layout, ELEMENT_ID);
    }

    protected AbstractCharacterPage( String name, ElementId elementId ) {
        this(name, MarkdownUtil.createLayout(), elementId);
    }

    /**
     * The shorter constructors fill in MarkdownUtil's layout and ELEMENT_ID.
     */
    protected AbstractCharacterPage( String name, GuiLayout layout, ElementId elementId ) {
        super(layout, elementId);
        this.name = name;

        // Set a default next action for this page.
        setNextActions(new CallMethodAction("Continue",
                                            this, "nextPage"));
    }

    /**
     * Being final guarantees the editor is stored before onInitialize runs; subclasses hook in
     * through onInitialize instead.
     */
    @Override
    public final void initialize( CharacterEditor editor ) {
        this.editor = editor;
        onInitialize(editor);
    }

    protected CharacterEditor getCharacterEditor() {
        return editor;
    }

    /**
     * Calling this before initialize throws NullPointerException because editor is still null.
     */
    protected DataSession getDataSession() {
        return editor.getDataSession();
    }

    protected void onInitialize( CharacterEditor editor ) {
    }

    /**
     *  Use onAttach() and onDetach() instead, if needed.
     */
    @Override
    public void setParent( Node parent ) {
        // The superclass call comes first, so onAttach and onDetach see the parent already
        // changed.
        super.setParent(parent);
        if( parent == null ) {
            onDetach();
        } else {
            onAttach();
        }
    }

    protected void onAttach() {
    }

    protected void onDetach() {
    }

    @Override
    public final void setCharacter( Entity character ) {
        this.character = character;
        // enabled is recomputed on every call. By default it is true only for a non-null
        // character; subclasses may override onSetCharacter or call setEnabled later.
        this.enabled = onSetCharacter(character);
    }

    protected Entity getCharacter() {
        return character;
    }

    protected boolean onSetCharacter( Entity character ) {
        return character != null;
    }

    protected void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Panel getPanel() {
        return this;
    }

    @Override
    public Panel getView() {
        // Returning null means the page supplies no separate view.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    protected void nextPage() {
        // Before initialize this does nothing rather than failing.
        if( editor != null ) {
            editor.nextPage();
        }
    }

    /**
     * Replaces the default Continue action entirely; calling it with no arguments leaves an empty
     * array.
     */
    protected void setNextActions( Action... nextActions ) {
        this.nextActions = nextActions;
    }

    @Override
    public Action[] getNextActions() {
        return nextActions;
    }

    protected <T extends EntityComponent> T getBaseComponent( Class<T> type ) {
        return editor.getBaseComponent(type);
    }

    protected <T extends EntityComponent> T getComponent( Class<T> type ) {
        // Needs a character to have been set. When the character lacks the type, the editor's base
        // component is returned, which may itself be null.
        T result = character.get(type);
        if( result != null ) {
            return result;
        }

        // Else get the base component
        return getBaseComponent(type);
    }

    protected void setComponent( EntityComponent component ) {
        editor.setComponent(component);
    }

    protected EntityComponent[] getComponents() {
        // Returns only the character's own components, without the base components that
        // getComponent falls back to.
        return character.getComponents();
    }

    protected EntityData getEntityData() {
        return editor.getEntityData();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + name + "]";
    }
}
