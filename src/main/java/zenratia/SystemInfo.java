/*
 * Collects a snapshot of system properties, CPU and memory figures and, when a context is given,
 * its display settings and renderer details, into one insertion-ordered map of named values.
 * initialize builds the instance and fills it at once, so the data reflects the moment of that
 * call. write later prints the same map, so repeated writes repeat the same snapshot.
 */
package zenratia;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.jme3.renderer.Caps;
import com.jme3.renderer.Renderer;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Collects a dump of the operating system, Java, memory, display settings
 *  and renderer of the running application, and writes it as text.
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Insertion order is kept, so the written file lists the OS and Java entries first, then CPU
     * and memory, then context, display and renderer entries.
     */
    private final Map<String, Object> info = new LinkedHashMap<>();

    protected SystemInfo() {
    }

    public static SystemInfo initialize( JmeContext context ) {
        SystemInfo result = new SystemInfo();
        result.collect(context);
        return result;
    }

    /**
     * Values are stored as objects and only turned into text by write. The memory figures are the
     * byte counts Runtime reports at this moment.
     */
    protected void collect( JmeContext context ) {
        for( String key : new String[] { "os.name", "os.version", "os.arch",
                                         "java.version", "java.vendor", "java.vm.name" } ) {
            info.put(key, System.getProperty(key));
        }
        Runtime rt = Runtime.getRuntime();
        info.put("cpu.count", rt.availableProcessors());
        info.put("memory.max", rt.maxMemory());
        info.put("memory.total", rt.totalMemory());
        info.put("memory.free", rt.freeMemory());
        // Without a context only the OS, Java, CPU and memory entries exist, and the display and
        // renderer sections are skipped.
        if( context == null ) {
            return;
        }
        info.put("context.type", context.getType());
        AppSettings settings = context.getSettings();
        if( settings != null ) {
            info.put("display.renderer", settings.getRenderer());
            // For example, a 1280 by 720 window is stored as "1280x720".
            info.put("display.size", settings.getWidth() + "x" + settings.getHeight());
            info.put("display.fullscreen", settings.isFullscreen());
            info.put("display.vsync", settings.isVSync());
            info.put("display.frequency", settings.getFrequency());
            info.put("display.samples", settings.getSamples());
            info.put("display.bitsPerPixel", settings.getBitsPerPixel());
        }
        Renderer renderer = context.getRenderer();
        if( renderer != null ) {
            info.put("renderer.class", renderer.getClass().getName());
            StringBuilder caps = new StringBuilder();
            for( Caps cap : renderer.getCaps() ) {
                // The separator goes before every capability but the first, giving "A, B, C" with
                // no trailing comma.
                if( caps.length() > 0 ) {
                    caps.append(", ");
                }
                caps.append(cap);
            }
            // The builder itself is stored, and write prints its text through toString.
            info.put("renderer.caps", caps);
            info.put("renderer.limits", renderer.getLimits());
        }
    }

    /**
     *  Writes one "key: value" line per entry.  Failures are logged, not thrown.
     */
    public void write( File file ) {
        // The file is created or truncated, and try-with-resources closes it. PrintWriter reports
        // later write errors through checkError, not by throwing, so the catch mainly sees a file
        // that cannot be opened.
        try( PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8) ) {
            for( Map.Entry<String, Object> e : info.entrySet() ) {
                out.println(e.getKey() + ": " + e.getValue());
            }
        } catch( IOException e ) {
            log.error("Error writing system info to:" + file, e);
        }
    }
}
