/*
 * Supplies empty implementations of the ModelViewListener model callbacks so subclasses override
 * only the ones they need. It also stores the spawn-position filter and calls the
 * onPositionFilterChange hook when that filter is replaced.
 */
package zenratia.client.view;

import com.simsilica.es.ComponentFilter;
import com.simsilica.ext.mphys.SpawnPosition;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Helper for ModelViewListener subclasses.
 */
public abstract class AbstractModelViewListener implements ModelViewListener {

    private static Logger log = LoggerFactory.getLogger(AbstractModelViewListener.class);

    private ComponentFilter<SpawnPosition> filter;

    protected AbstractModelViewListener() {
    }

    @Override
    public void modelCreated(ModelInfo info) {
    }

    @Override
    public void modelUpdated(ModelInfo info) {
    }

    @Override
    public void modelReleased(ModelInfo info) {
    }

    @Override
    public void setPositionFilter(ComponentFilter<SpawnPosition> filter) {
        // Objects.equals accepts nulls, so setting null twice or the same filter again skips the
        // hook; only a real change reaches onPositionFilterChange.
        if(Objects.equals(this.filter, filter))
            return;
        this.filter = filter;
        onPositionFilterChange(filter);
    }

    public ComponentFilter<SpawnPosition> getPositionFilter() {
        return filter;
    }

    protected void onPositionFilterChange(ComponentFilter<SpawnPosition> filter) {
    }
}
