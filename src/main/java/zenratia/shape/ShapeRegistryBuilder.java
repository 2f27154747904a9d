package zenratia.shape;

import java.io.IOException;
import java.util.function.Function;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;

import zenratia.assembly.AssemblyShape;
import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.es.AssemblyBlueprintInfo;
import zenratia.es.BlueprintInfo;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds the registry that turns shape names into shapes, by type:
 *  "blocks" (a block file resource), "ca" (a stored cell array, "c_" marks it
 *  carved), "asm" (a stored assembly design) and "gltf" (a rigged model).
 */
public class ShapeRegistryBuilder {

    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);

    private ShapeRegistryBuilder() {
    }

    /**
     *  The client's registry: stored shapes come from the data session.
     */
    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, DataSession data ) {
        return createRegistry(ed, data::getCellArray, data::getSubassembly);
    }

    /**
     *  Creates a registry over the given lookups, which return null for unknown
     *  ids.  With entity data, kept shapes are dropped whenever a blueprint or
     *  assembly design changes, so edited designs are built again; ed may be null.
     */
    public static ShapeFactoryRegistry<MBlockShape> createRegistry( EntityData ed,
                                    Function<CellArrayId, CellArray> cellArrays,
                                    Function<SubassemblyId, Subassembly> subassemblies ) {
        // Without entity data, the kept shapes are never dropped.
        ShapeFactoryRegistry<MBlockShape> result = ed == null ? new ShapeFactoryRegistry<>() : new WatchingRegistry(ed);
        // Mass is not used, and the name is parsed again on every request.
        result.addFactory(( name, scale, mass ) -> createShape(ShapeName.parse(name), scale, cellArrays, subassemblies));
        return result;
    }

    protected static MBlockShape createShape( ShapeName name, double scale,
                                              Function<CellArrayId, CellArray> cellArrays,
                                              Function<SubassemblyId, Subassembly> subassemblies ) {
        // Switching on a null String throws NullPointerException. So an untyped name becomes ""
        // and falls through to the default, null.
        String type = name.getType() == null ? "" : name.getType();
        switch( type ) {
            case "blocks":
            case "ca":
                CellArray cells = loadCells(name, cellArrays);
                // A missing "ca" entry gives a null shape, while an unreadable block file throws
                // instead.
                return cells == null ? null : new MBlockShape(new CellArrayPart(name.getFullName(), cells, scale));
            case "asm":
                // The name is the assembly id, e.g. "abc.asm" looks up "abc". No "c_" prefix is
                // stripped here.
                Subassembly design = subassemblies.apply(SubassemblyId.fromString(name.getName()));
                if( design == null ) {
                    log.warn("No assembly design for:" + name);
                    return null;
                }
                // Each part keeps its own scale from the design
                return AssemblyShape.create(design, part -> loadCells(part, cellArrays));
            case "gltf":
                // Scale is not applied to rigged models.
                return new RigShape<>(new Group(name.getFullName()), new SpatialRigType());
            default:
                return null;
        }
    }

    /**
     *  Cells of a "ca" shape from the lookup (without any "c_" prefix), else from the block file resource.
     */
    protected static CellArray loadCells( ShapeName name, Function<CellArrayId, CellArray> cellArrays ) {
        if( "ca".equals(name.getType()) ) {
            // "c_abc.ca" and "abc.ca" both read cell array "abc".
            String id = name.getName().startsWith("c_") ? name.getName().substring(2) : name.getName();
            CellArray cells = cellArrays.apply(CellArrayId.fromString(id));
            if( cells == null ) {
                log.warn("No cell array for:" + name);
            }
            return cells;
        }
        try {
            // Every type but "ca" lands here, including assembly parts, and reads the file named
            // by the full name.
            return BlocksFileFormat.loadCellArray(name.getFullName());
        } catch( IOException e ) {
            throw new IllegalArgumentException("Error loading shape:" + name, e);
        }
    }

    /**
     *  A registry that forgets its kept shapes when design entities change.
     */
    private static class WatchingRegistry extends ShapeFactoryRegistry<MBlockShape> {
        private final EntitySet blueprints;
        private final EntitySet assemblies;

        public WatchingRegistry( EntityData ed ) {
            this.blueprints = ed.getEntities(BlueprintInfo.class);
            this.assemblies = ed.getEntities(AssemblyBlueprintInfo.class);
        }

        @Override
        public MBlockShape createShape( String shapeName, double scale, Mass mass ) {
            // Locked so two requests do not apply the sets' changes at once. The shape lookup
            // itself runs outside the lock.
            synchronized( this ) {
                // Non-short-circuit '|' so that both sets apply their changes on every call.
                boolean changed = blueprints.applyChanges() | assemblies.applyChanges();
                // Only changed entities clear the kept shapes. An added or removed design on its
                // own does not.
                if( changed && !(blueprints.getChangedEntities().isEmpty() && assemblies.getChangedEntities().isEmpty()) ) {
                    clearCache();
                }
            }
            return super.createShape(shapeName, scale, mass);
        }
    }
}
