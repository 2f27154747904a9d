package zenratia.net;

import com.simsilica.es.EntityId;

import java.io.Serializable;

import zenratia.assembly.Subassembly;

/**
 *  An assembly design as edited and saved: a null id creates a new design
 *  entity, else that entity is updated.
 */
public class AssemblyBlueprintData implements Serializable {

    /**
     * The value is fixed, so both ends must agree on the fields.
     */
    private static final long serialVersionUID = 1L;

    public EntityId id;
    public String name;
    public String objectName;
    /**
     * Sent as SubassemblyProtocol bytes by NetSerializers, not as Java serialized fields.
     */
    public Subassembly subassembly;

    public AssemblyBlueprintData( EntityId id, String name, String objectName, Subassembly subassembly ) {
        this.id = id;
        this.name = name;
        this.objectName = objectName;
        this.subassembly = subassembly;
    }

    @Override
    public String toString() {
        return "AssemblyBlueprintData[" + id + ", " + name + ", " + objectName + "]";
    }
}
