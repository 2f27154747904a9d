/*
 * Serializes a tree as a version byte followed by nodes in depth-first pre-order. Each node holds
 * a joint flag, name, shape, scale, location, orientation, an optional joint block, a child count
 * and then its children. fromBytes checks the version and reads fields in exactly the order write
 * emits them, so the two methods must change together, together with VERSION.
 */
package zenratia.assembly.io;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.assembly.TargetName;
import zenratia.shape.ShapeName;

/**
 *  Turns a subassembly tree, joints included, into bytes and back: for deep copies and for
 *  sending designs over the network.
 */
public class SubassemblyProtocol {

    /**
     * fromBytes rejects any other leading byte, so this must change whenever the layout does.
     */
    private static final int VERSION = 1;

    public static byte[] toBytes( Subassembly sub ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream declares IOException, so it is wrapped here. Closing the stream flushes
        // everything into the byte array before toByteArray.
        try( DataOutputStream out = new DataOutputStream(bytes) ) {
            out.writeByte(VERSION);
            write(sub, out);
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static Subassembly fromBytes( byte[] data ) {
        try( DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)) ) {
            int version = in.readByte();
            if( version != VERSION ) {
                throw new IllegalArgumentException("Unsupported subassembly version:" + version);
            }
            // Data that ends early makes DataInputStream throw EOFException, which surfaces as
            // UncheckedIOException.
            return read(in);
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write( Subassembly sub, DataOutputStream out ) throws IOException {
        boolean joint = sub instanceof Joint;
        // The flag comes first, so read can create a Joint before filling in any fields.
        out.writeBoolean(joint);
        writeString(sub.getName(), out);
        writeString(sub.getShapeName() == null ? null : sub.getShapeName().toCompositeString(), out);
        out.writeDouble(sub.getScale());
        writeVec(sub.getLocation(), out);
        writeQuat(sub.getOrientation(), out);
        if( joint ) {
            Joint j = (Joint)sub;
            writeTarget(j.getRestingState(), out);
            writeTarget(j.getTargetState(), out);
            writeVec(j.getTargetLocation(), out);
            writeQuat(j.getTargetOrientation(), out);
            out.writeDouble(j.getDuration());
        }
        // The child count is written first, because Subassembly only offers iteration. The count
        // tells read how many child nodes follow.
        int count = 0;
        for( Subassembly child : sub ) {
            count++;
        }
        out.writeInt(count);
        for( Subassembly child : sub ) {
            write(child, out);
        }
    }

    private static Subassembly read( DataInputStream in ) throws IOException {
        boolean joint = in.readBoolean();
        String name = readString(in);
        String shape = readString(in);
        Subassembly sub = joint ? new Joint(name) : new Subassembly(name, null);
        if( shape != null ) {
            sub.setShapeName(ShapeName.parse(shape));
        }
        sub.setScale(in.readDouble());
        readVec(sub.getLocation(), in);
        readQuat(sub.getOrientation(), in);
        if( joint ) {
            Joint j = (Joint)sub;
            j.setRestingState(readTarget(in));
            j.setTargetState(readTarget(in));
            readVec(j.getTargetLocation(), in);
            readQuat(j.getTargetOrientation(), in);
            j.setDuration(in.readDouble());
        }
        int count = in.readInt();
        for( int i = 0; i < count; i++ ) {
            sub.addChild(read(in));
        }
        return sub;
    }

    /**
     * A presence flag precedes the text, so null round-trips. writeUTF uses modified UTF-8 with a
     * two-byte length, so it throws UTFDataFormatException for text over 65535 encoded bytes.
     */
    private static void writeString( String s, DataOutputStream out ) throws IOException {
        out.writeBoolean(s != null);
        if( s != null ) {
            out.writeUTF(s);
        }
    }

    private static String readString( DataInputStream in ) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeTarget( TargetName t, DataOutputStream out ) throws IOException {
        out.writeBoolean(t != null);
        if( t != null ) {
            writeString(t.getVerb(), out);
            writeString(t.getState(), out);
        }
    }

    private static TargetName readTarget( DataInputStream in ) throws IOException {
        // Java evaluates arguments left to right, so the verb is read before the state, matching
        // writeTarget.
        return in.readBoolean() ? new TargetName(readString(in), readString(in)) : null;
    }

    private static void writeVec( Vec3d v, DataOutputStream out ) throws IOException {
        out.writeDouble(v.x);
        out.writeDouble(v.y);
        out.writeDouble(v.z);
    }

    private static void readVec( Vec3d store, DataInputStream in ) throws IOException {
        // Left-to-right argument evaluation reads x, y, z in the order writeVec wrote them.
        store.set(in.readDouble(), in.readDouble(), in.readDouble());
    }

    private static void writeQuat( Quatd q, DataOutputStream out ) throws IOException {
        out.writeDouble(q.x);
        out.writeDouble(q.y);
        out.writeDouble(q.z);
        out.writeDouble(q.w);
    }

    private static void readQuat( Quatd store, DataInputStream in ) throws IOException {
        // The components are read in x, y, z, w order, matching writeQuat.
        store.set(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }
}
