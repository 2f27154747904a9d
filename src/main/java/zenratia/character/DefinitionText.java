package zenratia.character;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Parses the plain definition format of the race and body config texts:
 *  "[id]" starts a section, "key: value" lines fill it, "#" lines are comments.
 */
class DefinitionText {

    /**
     *  Returns the sections in text order, each a map of its keys in text order.
     */
    static Map<String, Map<String, String>> parse( String text ) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if( text == null ) {
            return result;
        }
        Map<String, String> section = null;
        int lineNumber = 0;
        // Splits on LF or CRLF. lineNumber counts every line, including blanks and comments, so
        // errors point at the real line.
        for( String raw : text.split("\r?\n") ) {
            lineNumber++;
            String line = raw.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            if( line.startsWith("[") && line.endsWith("]") ) {
                section = new LinkedHashMap<>();
                // A repeated id replaces the earlier section's keys but keeps its first position.
                result.put(line.substring(1, line.length() - 1).trim(), section);
                continue;
            }
            int split = line.indexOf(':');
            // A line without a colon, or a key before any section, fails the whole parse.
            if( split < 0 || section == null ) {
                throw new IllegalArgumentException("Bad definition line " + lineNumber + ":" + raw);
            }
            // Splits at the first colon, so values may hold colons. A repeated key keeps its last
            // value.
            section.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
        }
        return result;
    }
}
