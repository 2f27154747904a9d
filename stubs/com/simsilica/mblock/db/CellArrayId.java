// Stand-in for the maker's voxel block library: the id of a stored cell array.
package com.simsilica.mblock.db;

import java.util.Objects;

/**
 *  Names a stored cell array; its file name is the id plus ".ca".
 */
public class CellArrayId implements java.io.Serializable {

    public static final String EXTENSION = ".ca";

    private String id;

    public CellArrayId( String id ) {
        this.id = id;
    }

    public static CellArrayId fromString( String id ) {
        return new CellArrayId(id);
    }

    /**
     *  From "x.ca" gives the id "x".
     */
    public static CellArrayId fromFileName( String fileName ) {
        if( fileName.endsWith(EXTENSION) ) {
            fileName = fileName.substring(0, fileName.length() - EXTENSION.length());
        }
        return new CellArrayId(fileName);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CellArrayId && Objects.equals(id, ((CellArrayId)o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
