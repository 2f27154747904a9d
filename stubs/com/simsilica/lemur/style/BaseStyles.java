// Stand-in for the GUI toolkit's BaseStyles: loads style scripts (Groovy) into the shared Styles.
//
// Style script DSL (run with this file's StyleScript as base class; com.simsilica.lemur,
// lemur.component and com.jme3.math are imported):
//   selector("window.title", "paper") { color = color(0.2, 0.1, 0, 1); fontSize = 20 }
// Inside a block each `name = value` calls the element's setName(value). Helpers: color(r,g,b,a),
// insets(t,l,b,r), quad(ColorRGBA), vec3(x,y,z); `styles` is the Styles being filled.
package com.simsilica.lemur.style;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.component.QuadBackgroundComponent;

/**
 *  Runs style scripts from the classpath against GuiGlobals' Styles (see the DSL above).
 */
public class BaseStyles {

    static Logger log = LoggerFactory.getLogger(BaseStyles.class);

    /** Runs the script resource (e.g. "/Interface/zenratia-ui.groovy") into the global styles. */
    public static void loadStyleResources( String resource ) {
        loadStyleResources(resource, GuiGlobals.getInstance().getStyles());
    }

    public static void loadStyleResources( String resource, Styles styles ) {
        String path = resource.startsWith("/") ? resource : "/" + resource;
        try( InputStream in = BaseStyles.class.getResourceAsStream(path) ) {
            if( in == null ) {
                log.error("Style resource not found:" + resource);
                return;
            }
            CompilerConfiguration config = new CompilerConfiguration();
            config.setScriptBaseClass(StyleScript.class.getName());
            config.addCompilationCustomizers(new ImportCustomizer().addStarImports(
                    "com.simsilica.lemur", "com.simsilica.lemur.component", "com.jme3.math"));
            Binding binding = new Binding();
            binding.setVariable("styles", styles);
            GroovyShell shell = new GroovyShell(BaseStyles.class.getClassLoader(), binding, config);
            shell.evaluate(new InputStreamReader(in, StandardCharsets.UTF_8), path);
        } catch( java.io.IOException e ) {
            throw new RuntimeException("Error reading styles:" + resource, e);
        }
    }

    /** The base class of style scripts: the selector() DSL and value helpers. */
    public abstract static class StyleScript extends Script {

        private Styles styles() {
            return (Styles)getBinding().getVariable("styles");
        }

        /**
         * Only the id-and-style form exists here. Lemur's scripts may also write selector(style) {
         * }, which this stub cannot resolve.
         */
        public Attributes selector( String id, String style, Closure<?> body ) {
            Attributes attrs = styles().getSelector(id, style);
            Closure<?> c = (Closure<?>)body.clone();
            c.setResolveStrategy(Closure.DELEGATE_FIRST);
            c.setDelegate(attrs.getMap());
            c.call();
            return attrs;
        }

        public ColorRGBA color( Number r, Number g, Number b, Number a ) {
            return new ColorRGBA(r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());
        }

        public Insets3f insets( Number top, Number left, Number bottom, Number right ) {
            return new Insets3f(top.floatValue(), left.floatValue(), bottom.floatValue(), right.floatValue());
        }

        public QuadBackgroundComponent quad( ColorRGBA color ) {
            return new QuadBackgroundComponent(color);
        }

        public Vector3f vec3( Number x, Number y, Number z ) {
            return new Vector3f(x.floatValue(), y.floatValue(), z.floatValue());
        }
    }
}
