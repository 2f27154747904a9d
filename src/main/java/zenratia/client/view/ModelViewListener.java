package zenratia.client.view;

import com.simsilica.es.ComponentFilter;
import com.simsilica.ext.mphys.SpawnPosition;

/**
 * Informs listeners of a model's creation, updates and release, each time with its ModelInfo.
 */
public interface ModelViewListener {

    public void modelCreated( ModelInfo info );

    public void modelUpdated( ModelInfo info );

    public void modelReleased( ModelInfo info );

    /**
     *  Alerts the listener to what position filter is being used for ModelInfo
     *  updates.  For example, the Mass and ShapeInfo changes are only sent for
     *  entities that are close to that listener... using this filter.
     */
    public void setPositionFilter( ComponentFilter<SpawnPosition> filter );
}
