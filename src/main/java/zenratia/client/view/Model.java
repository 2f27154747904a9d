package zenratia.client.view;

import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;

/**
 *  A handle on a model that ModelViewState shows for some other state (a stand-in), which
 *  that state gives its shape, position and visibility.
 */
public interface Model {

    /**
     * Shape, position and visibility are set separately.
     */
    public void setShape( ShapeInfo shape );

    public void setPosition( SpawnPosition pos );

    public void setVisible( boolean visible );
}
