/*
 * Loads a subassembly tree by reading the whole file, parsing it with the nested Parser into maps,
 * lists, strings, doubles, booleans and nulls, and rejecting trailing text. fromJson then rebuilds
 * nodes recursively, choosing Joint whenever a "joint" key exists. store runs the other way:
 * toJson builds ordered maps and lists, and write pretty-prints them with four-space indentation.
 * Parsed numbers arrive as Double, which is why readers cast to Number.
 */
package zenratia.assembly.io;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zenratia.assembly.Joint;
import zenratia.assembly.Subassembly;
import zenratia.assembly.TargetName;
import zenratia.shape.ShapeName;

/**
 *  Reads and writes a subassembly tree as JSON (the .assembly files).  Each node is an object
 *  with "name", "shape" (absent for groups), "scale", "location" [x,y,z], "orientation"
 *  [x,y,z,w] and "children"; a joint also has "joint": resting/target [verb, state],
 *  targetLocation, targetOrientation and duration.
 */
public class SubassemblyJson {

    public static Subassembly load( File file ) throws IOException {
        // The whole file is read into memory and decoded as UTF-8.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Parser parser = new Parser(text);
        Object value = parser.value();
        // After the root value only whitespace may follow. For example, "{}x" fails with "Trailing
        // text at offset 2".
        parser.skipSpace();
        if( parser.pos < text.length() ) {
            throw parser.error("Trailing text");
        }
        // The root must be a JSON object. An array or scalar root throws IllegalArgumentException.
        return fromJson(asMap(value));
    }

    public static void store( Subassembly sub, File file ) {
        StringBuilder sb = new StringBuilder();
        write(toJson(sub), sb, "");
        sb.append("\n");
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch( IOException e ) {
            // store wraps the failure in an unchecked exception, while load declares IOException.
            throw new UncheckedIOException("Error writing:" + file, e);
        }
    }

    private static Map<String, Object> toJson( Subassembly sub ) {
        // LinkedHashMap keeps the key order, so files always list name, shape, scale, location,
        // orientation, joint, children.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", sub.getName());
        if( sub.getShapeName() != null ) {
            // Groups omit "shape", and fromJson treats an absent key and an explicit null alike.
            map.put("shape", sub.getShapeName().toCompositeString());
        }
        map.put("scale", sub.getScale());
        map.put("location", vec(sub.getLocation()));
        map.put("orientation", quat(sub.getOrientation()));
        if( sub instanceof Joint ) {
            Joint joint = (Joint)sub;
            Map<String, Object> j = new LinkedHashMap<>();
            // A missing resting or target state is written as JSON null and read back as null.
            j.put("resting", target(joint.getRestingState()));
            j.put("target", target(joint.getTargetState()));
            j.put("targetLocation", vec(joint.getTargetLocation()));
            j.put("targetOrientation", quat(joint.getTargetOrientation()));
            j.put("duration", joint.getDuration());
            map.put("joint", j);
        }
        // "children" is written even for leaves, as an empty list "[]".
        List<Object> children = new ArrayList<>();
        for( Subassembly child : sub ) {
            children.add(toJson(child));
        }
        map.put("children", children);
        return map;
    }

    private static Subassembly fromJson( Map<String, Object> map ) {
        String name = (String)map.get("name");
        // The key's presence alone picks Joint. A present key whose value is not an object makes
        // asMap throw.
        Map<String, Object> j = map.containsKey("joint") ? asMap(map.get("joint")) : null;
        Subassembly sub = j != null ? new Joint(name) : new Subassembly(name, null);
        if( map.get("shape") != null ) {
            sub.setShapeName(ShapeName.parse((String)map.get("shape")));
        }
        if( map.get("scale") != null ) {
            // A Number cast accepts the Double the parser produces, and equally an Integer.
            sub.setScale(((Number)map.get("scale")).doubleValue());
        }
        // An absent location keeps the location the node was constructed with. A list of the wrong
        // length throws in numbers.
        double[] loc = numbers(map.get("location"), 3);
        if( loc != null ) {
            sub.getLocation().set(loc[0], loc[1], loc[2]);
        }
        double[] rot = numbers(map.get("orientation"), 4);
        if( rot != null ) {
            // The components are taken in x, y, z, w order, matching quat.
            sub.getOrientation().set(rot[0], rot[1], rot[2], rot[3]);
        }
        if( j != null ) {
            Joint joint = (Joint)sub;
            joint.setRestingState(target(j.get("resting")));
            joint.setTargetState(target(j.get("target")));
            double[] tloc = numbers(j.get("targetLocation"), 3);
            if( tloc != null ) {
                joint.getTargetLocation().set(tloc[0], tloc[1], tloc[2]);
            }
            double[] trot = numbers(j.get("targetOrientation"), 4);
            if( trot != null ) {
                joint.getTargetOrientation().set(trot[0], trot[1], trot[2], trot[3]);
            }
            if( j.get("duration") != null ) {
                joint.setDuration(((Number)j.get("duration")).doubleValue());
            }
        }
        if( map.get("children") != null ) {
            // Children are rebuilt in list order, and each must be a JSON object.
            for( Object child : (List<?>)map.get("children") ) {
                sub.addChild(fromJson(asMap(child)));
            }
        }
        return sub;
    }

    private static List<Object> vec( Vec3d v ) {
        return List.of(v.x, v.y, v.z);
    }

    private static List<Object> quat( Quatd q ) {
        return List.of(q.x, q.y, q.z, q.w);
    }

    private static List<Object> target( TargetName t ) {
        if( t == null ) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        result.add(t.getVerb());
        result.add(t.getState());
        // An ArrayList is used because verb or state may be null, which List.of rejects.
        return result;
    }

    private static TargetName target( Object o ) {
        if( o == null ) {
            return null;
        }
        List<?> list = (List<?>)o;
        // Only the first two elements are read, so a shorter list throws
        // IndexOutOfBoundsException.
        return new TargetName((String)list.get(0), (String)list.get(1));
    }

    private static double[] numbers( Object o, int count ) {
        if( o == null ) {
            return null;
        }
        List<?> list = (List<?>)o;
        // The length must match exactly, so a location of [1, 2] throws.
        if( list.size() != count ) {
            throw new IllegalArgumentException("Expected " + count + " numbers, found:" + list);
        }
        double[] result = new double[count];
        for( int i = 0; i < count; i++ ) {
            result[i] = ((Number)list.get(i)).doubleValue();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap( Object o ) {
        if( !(o instanceof Map) ) {
            throw new IllegalArgumentException("Expected a JSON object, found:" + o);
        }
        return (Map<String, Object>)o;
    }

    /**
     * Maps print one entry per line, indented four spaces deeper. Lists without maps stay on one
     * line. Numbers, booleans and null print through StringBuilder.append, so 1 as a double prints
     * "1.0" and null prints "null".
     */
    private static void write( Object value, StringBuilder sb, String indent ) {
        if( value instanceof Map ) {
            Map<?, ?> map = (Map<?, ?>)value;
            String inner = indent + "    ";
            sb.append("{");
            // The first entry gets only a newline before it, and later entries get ",\n", so no
            // trailing comma appears.
            String sep = "\n";
            for( Map.Entry<?, ?> e : map.entrySet() ) {
                sb.append(sep).append(inner);
                writeString(e.getKey().toString(), sb);
                sb.append(": ");
                write(e.getValue(), sb, inner);
                sep = ",\n";
            }
            // An empty map prints as "{}" on one line.
            sb.append(map.isEmpty() ? "}" : "\n" + indent + "}");
        } else if( value instanceof List ) {
            List<?> list = (List<?>)value;
            // A location list counts as simple, printing "[0.0, 0.0, 0.0]". The children list
            // prints each node on its own indented line.
            boolean simple = list.stream().noneMatch(o -> o instanceof Map);
            String inner = indent + "    ";
            sb.append("[");
            for( int i = 0; i < list.size(); i++ ) {
                // In simple mode, element 0 gets no prefix and later ones get ", ". Otherwise each
                // element after a comma starts a new line at the inner indent.
                sb.append(i == 0 ? "" : ",").append(simple ? (i == 0 ? "" : " ") : "\n" + inner);
                write(list.get(i), sb, inner);
            }
            // An empty list counts as simple, so it closes as "[]".
            sb.append(simple || list.isEmpty() ? "]" : "\n" + indent + "]");
        } else if( value instanceof String ) {
            writeString((String)value, sb);
        } else {
            // Numbers, booleans and null
            sb.append(value);
        }
    }

    private static void writeString( String s, StringBuilder sb ) {
        sb.append('"');
        for( char c : s.toCharArray() ) {
            switch( c ) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if( c < 0x20 ) {
                        sb.append(String.format("\\u%04x", (int)c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     *  A small reader of JSON text into maps, lists, strings, doubles, booleans and nulls.
     */
    private static class Parser {
        private final String text;
        /**
         * The index of the next unread character, shared by every parsing method. Error messages
         * report it as the offset.
         */
        private int pos;

        Parser( String text ) {
            this.text = text;
        }

        IllegalArgumentException error( String message ) {
            return new IllegalArgumentException(message + " at offset " + pos);
        }

        void skipSpace() {
            while( pos < text.length() && Character.isWhitespace(text.charAt(pos)) ) {
                pos++;
            }
        }

        /**
         * Whitespace is skipped first, so callers compare against the next significant character.
         * Running out of text throws.
         */
        char peek() {
            skipSpace();
            if( pos >= text.length() ) {
                throw error("Unexpected end");
            }
            return text.charAt(pos);
        }

        void expect( char c ) {
            if( peek() != c ) {
                throw error("Expected '" + c + "'");
            }
            pos++;
        }

        Object value() {
            char c = peek();
            if( c == '{' ) {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                // An empty object or array is handled before the loop, because the loop expects at
                // least one value.
                if( peek() == '}' ) {
                    pos++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    // With a duplicate key, put keeps the later value.
                    map.put(key, value());
                } while( next(',', '}') );
                return map;
            } else if( c == '[' ) {
                List<Object> list = new ArrayList<>();
                pos++;
                if( peek() == ']' ) {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                } while( next(',', ']') );
                return list;
            } else if( c == '"' ) {
                return string();
            } else if( text.startsWith("true", pos) ) {
                pos += 4;
                return Boolean.TRUE;
            } else if( text.startsWith("false", pos) ) {
                pos += 5;
                return Boolean.FALSE;
            } else if( text.startsWith("null", pos) ) {
                pos += 4;
                return null;
            }
            // The longest run of number characters is parsed. For example, "-1.5e2," yields -150.0
            // and stops at the comma. An empty or malformed run resets pos so the error points at
            // the value's start.
            int start = pos;
            while( pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0 ) {
                pos++;
            }
            try {
                return Double.parseDouble(text.substring(start, pos));
            } catch( NumberFormatException e ) {
                pos = start;
                throw error("Bad value");
            }
        }

        // True after a separator, false after the closing character
        boolean next( char separator, char close ) {
            char c = peek();
            // The character is consumed first and only stepped back on error, so the reported
            // offset is the offending character.
            pos++;
            if( c == separator ) {
                return true;
            }
            if( c == close ) {
                return false;
            }
            pos--;
            throw error("Expected '" + separator + "' or '" + close + "'");
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while( true ) {
                if( pos >= text.length() ) {
                    throw error("Unterminated string");
                }
                char c = text.charAt(pos++);
                if( c == '"' ) {
                    return sb.toString();
                }
                if( c != '\\' ) {
                    sb.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch( e ) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }
    }
}
