package zenratia.net;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;

/**
 *  The server's data service: texts (documents, race and body definitions),
 *  cell arrays and assembly designs, looked up by id.
 */
public interface DataSession {

    /**
     *  Sets the locale whose texts getText() returns.
     */
    public void setLocale( String locale );

    /**
     *  Returns the text with the id, or null if there is none.
     */
    public String getText( String id );

    /**
     * Blocks until the server answers, and the array must fit in one message once compressed.
     */
    public CellArray getCellArray( CellArrayId id );

    /**
     * Blocks until the server answers.
     */
    public Subassembly getSubassembly( SubassemblyId id );
}
