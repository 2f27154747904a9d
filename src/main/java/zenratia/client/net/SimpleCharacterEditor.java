/*
 * Modal popup for a character's name, race and gender, with create and cancel buttons.
 * editCharacter stores a completion callback, fills the name field and shows the popup centred
 * over a dimmed backdrop. Create closes the popup and runs the callback, while cancel only closes
 * it. Callers read the chosen values back through getName, getRace and getGender.
 */
package zenratia.client.net;

import com.google.common.base.Predicates;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.Entity;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.lemur.text.DocumentModelFilter;
import com.simsilica.lemur.text.TextFilters;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An entity editor that lets you edit basic character
 *  attributes.  TODO: appearance, etc.
 *
 */
public class SimpleCharacterEditor extends Container
{
    static Logger log = LoggerFactory.getLogger(SimpleCharacterEditor.class);

    /**
     * The spinners step through these lists, and getRace and getGender return the current element.
     */
    private List<String> genderOptions = Arrays.asList("Male", "Female");
    private List<String> raceOptions = Arrays.asList("Human", "Goedwin");

    private TextField name;
    private Spinner<String> gender;
    private Spinner<String> race;
    /**
     * Replaced on each editCharacter call; cancel never runs it.
     */
    private Runnable done;

    public SimpleCharacterEditor()
    {
        super(new ElementId("popup.window"));

        Container properties = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));

        // Typed characters other than letters, digits, space, underscore, hyphen, period,
        // apostrophe and comma are dropped.
        DocumentModel nameModel = new DocumentModelFilter(
                TextFilters.charFilter( Predicates.or( TextFilters.isLetterOrDigit(), TextFilters.isInChars(' ', '_', '-', '.', '\'', ',') ) ), null );

        properties.addChild(new Label("Name:", new ElementId("property.label")));
        // Column 1 places each field on the same row as its label.
        name = properties.addChild(new TextField(nameModel), 1);

        properties.addChild(new Label("Race:", new ElementId("property.label")));
        race = properties.addChild(new Spinner(SequenceModels.listSequence(raceOptions)), 1);

        properties.addChild(new Label("Gender:", new ElementId("property.label")));
        gender = properties.addChild(new Spinner(SequenceModels.listSequence(genderOptions)), 1);

        // The buttons
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));

        // The actions call create and cancel by method name, so renaming those methods breaks the
        // buttons.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "create")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    public String getName()
    {
        return name.getText();
    }

    public String getRace()
    {
        return race.getValue();
    }

    public String getGender()
    {
        return gender.getValue();
    }

    public void editCharacter( Entity e, Runnable done )
    {
        this.done = done;
        // A null entity gives an empty name for a new character; an existing entity only fills the
        // name, and race and gender keep their current values.
        if( e == null ) {
            name.setText("");
        } else {
            // Push it to the UI
            name.setText(e.get(Name.class).getName());
        }

        GuiGlobals.getInstance().getPopupState().centerInGui(this);
        // The backdrop is black at half opacity.
        GuiGlobals.getInstance().getPopupState().showModalPopup(this, new ColorRGBA(0, 0, 0, 0.5f));
    }

    protected void create()
    {
        // The popup is closed before the callback runs.
        GuiGlobals.getInstance().getPopupState().closePopup(this);
        if( done != null ) {
            done.run();
        }
    }

    protected void cancel()
    {
        GuiGlobals.getInstance().getPopupState().closePopup(this);
    }
}
