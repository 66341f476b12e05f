/*
 * Stand-in for the Java Plug-in's netscape.javascript.JSObject: the browser window of the
 * applet's page. "window.parent.location" gives the page address (the document base);
 * other scripts are printed as the browser would run them.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSObject {

    private static final Pattern OPEN = Pattern.compile("javascript:open\\(\"(.*)\", \"(.*)\"\\)");
    private static final Pattern RELOAD = Pattern.compile("window\\.parent\\.location = \"(.*)\";");

    private final Applet applet;

    private JSObject(Applet applet) {
        this.applet = applet;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet);
    }

    public Object eval(String script) {
        if (script.equals("window.parent.location"))
            return applet.getDocumentBase().toString();
        Matcher open = OPEN.matcher(script);
        Matcher reload = RELOAD.matcher(script);
        if (open.matches())
            System.out.println("Browser: window " + open.group(2) + " opens " + open.group(1));
        else if (reload.matches())
            System.out.println("Browser: page reloads " + reload.group(1));
        else
            System.out.println("Browser: runs " + script);
        return null;
    }
}
