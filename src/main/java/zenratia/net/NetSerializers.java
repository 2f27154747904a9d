/*
 * Installs one shared ObjectSerializer for a fixed set of classes, and jME's ArraySerializer for
 * three array types, in the global jME Serializer registry. ObjectSerializer frames each value as
 * a length followed by the bytes from toBytes, which runs Java serialization through a deflater
 * using the Out stream; fromBytes reverses this through In. Out swaps each Subassembly for its
 * protocol bytes and each non-Serializable object for a map of its field values. In turns both
 * back into the real objects, so the two streams must stay in step.
 */
package zenratia.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.client.EntityDataMessage;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.client.WorldChangeMessage;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.net.BodyPositionMessage;
import com.simsilica.net.ListenerMessage;

import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.assembly.io.SubassemblyProtocol;
import zenratia.es.HairColor;
import zenratia.es.MovementInput;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

/**
 *  Registers what client and server send with jME networking.  The messages
 *  and the session values all go through ObjectSerializer: compressed Java
 *  serialization, objects that are not Serializable written field by field.  The server
 *  registers before it starts (the registry then locks and is sent to remote
 *  clients); an in-process client shares the same registry.
 */
public class NetSerializers {

    public static final String GAME_NAME = "Zenratia";
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Guards against registering twice within this process.
     */
    private static boolean registered;

    public static synchronized void register() {
        // Once the registry is read-only no class can be added, so the call becomes a no-op
        // instead of failing.
        if( registered || Serializer.isReadOnly() ) {
            return;
        }
        registered = true;
        ObjectSerializer objects = new ObjectSerializer();
        for( Class<?> type : OBJECT_TYPES ) {
            Serializer.registerClass(type, objects);
        }
        // Object[] and EntityComponent[] cover the varargs and component arrays passed through the
        // session methods.
        ArraySerializer arrays = new ArraySerializer();
        Serializer.registerClass(Object[].class, arrays);
        Serializer.registerClass(EntityComponent[].class, arrays);
        Serializer.registerClass(String[].class, arrays);
    }

    /**
     *  The classes sent on their own (messages, RMI arguments and results, list
     *  elements): jME needs each exactly.  What they hold needs no registration.
     */
    private static final Class<?>[] OBJECT_TYPES = {
        // messages
        ListenerMessage.class, EntityDataMessage.class, WorldChangeMessage.class, BodyPositionMessage.class,
        // session arguments and results
        EntityId.class, Name.class, CreatedBy.class, Race.class, HairColor.class, SkinColor.class,
        MovementInput.class, Option.class, PromptType.class, ObjectHit.class, BlockHit.class,
        Vec3d.class, Vec3i.class, Quatd.class, CellArray.class, CellArrayId.class,
        Subassembly.class, SubassemblyId.class, BlueprintData.class, AssemblyBlueprintData.class,
        ClothingData.class,
        // world
        LeafId.class, TileId.class, LeafData.class, LightData.class, FluidData.class,
        TerrainImage.class, TerrainImageType.class, Resolution.class,
        // lists the callers may answer with
        Collections.emptyList().getClass(), List.of().getClass(), List.of(1).getClass(),
        List.of(1, 2, 3).getClass(), Collections.unmodifiableList(new ArrayList<>()).getClass(),
        Collections.unmodifiableList(new LinkedList<>()).getClass(), Arrays.asList().getClass()
    };

    /**
     *  Writes any object as length-prefixed, deflated Java serialization.  A
     *  message must stay under jME's 32k limit.
     */
    public static class ObjectSerializer extends Serializer {

        public ObjectSerializer() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T readObject( ByteBuffer data, Class<T> c ) throws IOException {
            // The requested class c is not used; the actual type comes from the serialized stream
            // itself.
            byte[] bytes = new byte[data.getInt()];
            data.get(bytes);
            return (T)fromBytes(bytes);
        }

        @Override
        public void writeObject( ByteBuffer buffer, Object object ) throws IOException {
            byte[] bytes = toBytes(object);
            // The 4 counts the length prefix. For example, 1000 compressed bytes need 1004
            // remaining, and a shortfall becomes an IOException naming the object instead of a
            // buffer overflow.
            if( bytes.length + 4 > buffer.remaining() ) {
                throw new IOException("Too large to send (" + bytes.length + " bytes):" + object);
            }
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    public static byte[] toBytes( Object o ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the deflater, so the byte array is taken only after the try
        // block, when the compressed data is complete.
        try( ObjectOutputStream out = new Out(new DeflaterOutputStream(bytes)) ) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    public static Object fromBytes( byte[] data ) throws IOException {
        try( ObjectInputStream in = new In(new InflaterInputStream(new ByteArrayInputStream(data))) ) {
            return in.readObject();
        } catch( ClassNotFoundException e ) {
            // A class missing on this side is reported as an IOException, the only checked type
            // the Serializer methods declare.
            throw new IOException("Unknown class", e);
        }
    }

    /**
     * Collects instance fields from the class up through its superclasses, leaving out static and
     * transient ones. Subclass fields come first, and each is made accessible for get and set.
     */
    private static List<Field> fields( Class<?> type ) {
        List<Field> result = new ArrayList<>();
        for( Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass() ) {
            for( Field f : c.getDeclaredFields() ) {
                if( !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) ) {
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     *  The written form of an object whose class is not Serializable.
     */
    private static class FieldState implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Fully qualified class name, which In uses to find the class again.
         */
        String type;
        /**
         * Keyed by declaring class plus field name, so a subclass field that shadows a superclass
         * field of the same name keeps its own entry.
         */
        HashMap<String, Object> values = new HashMap<>();
    }

    /**
     *  An assembly design as its protocol bytes.
     */
    private static class SubassemblyBytes implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Bytes from SubassemblyProtocol.toBytes, turned back into a Subassembly by
         * In.resolveObject.
         */
        byte[] data;
    }

    private static class Out extends ObjectOutputStream {
        Out( OutputStream out ) throws IOException {
            super(out);
            // Without this call replaceObject would never be invoked.
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject( Object o ) throws IOException {
            // Checked before the Serializable test, so a Subassembly always travels in its
            // protocol form.
            if( o instanceof Subassembly ) {
                SubassemblyBytes result = new SubassemblyBytes();
                result.data = SubassemblyProtocol.toBytes((Subassembly)o);
                return result;
            }
            if( o == null || o instanceof Serializable ) {
                return o;
            }
            // The field values are written by this same stream, so any non-Serializable value
            // nested inside is replaced the same way in turn.
            FieldState state = new FieldState();
            state.type = o.getClass().getName();
            try {
                for( Field f : fields(o.getClass()) ) {
                    state.values.put(f.getDeclaringClass().getName() + "." + f.getName(), f.get(o));
                }
            } catch( IllegalAccessException e ) {
                throw new NotSerializableException(state.type);
            }
            return state;
        }
    }

    private static class In extends ObjectInputStream {
        In( InputStream in ) throws IOException {
            super(in);
            // Required for resolveObject to be called.
            enableResolveObject(true);
        }

        @Override
        protected Object resolveObject( Object o ) throws IOException {
            if( o instanceof SubassemblyBytes ) {
                return SubassemblyProtocol.fromBytes(((SubassemblyBytes)o).data);
            }
            // Nested values in the map are read and resolved before this outer FieldState arrives,
            // so the fields receive finished objects.
            if( !(o instanceof FieldState) ) {
                return o;
            }
            FieldState state = (FieldState)o;
            try {
                Class<?> type = Class.forName(state.type);
                // The class needs a no-argument constructor of any visibility; fields absent from
                // the map keep whatever that constructor set.
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object result = ctor.newInstance();
                for( Field f : fields(type) ) {
                    String key = f.getDeclaringClass().getName() + "." + f.getName();
                    if( state.values.containsKey(key) ) {
                        f.set(result, state.values.get(key));
                    }
                }
                return result;
            } catch( ReflectiveOperationException | RuntimeException e ) {
                // Missing classes, missing constructors and failed field sets all surface as
                // InvalidObjectException.
                throw new InvalidObjectException("Can't rebuild:" + state.type + " " + e);
            }
        }
    }
}
