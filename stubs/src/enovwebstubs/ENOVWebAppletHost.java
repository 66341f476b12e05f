/*
 * Stand-in for the browser's Java Plug-in: the shortest host that does its part for the
 * ENOVIA Web Viewer applet. A window holds the applet, with its AppletStub and AppletContext
 * (parameter ENOVIAWebProperties, code and document base); init() and start(); then each line
 * of standard input goes to the applet's Do(line), as the page's JavaScript would call it; at
 * the end of input or on "quit" it does what the page does when it is left and exits.
 * Usage: ENOVWebAppletHost PROPERTIES CODEBASE [DOCUMENTBASE]   (a base is a URL or a folder)
 * Run it with the policy beside it (AllPermission, as the plug-in grants a trusted applet) and
 * with --limit-modules java.desktop,java.xml so that the stand-in JSObject is found.
 */
package enovwebstubs;

import com.lanvebex.enovwebviewer.ENOVWebApplet;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class ENOVWebAppletHost implements AppletStub, AppletContext {

    private final Frame frame = new Frame("ENOVIA Web Viewer");
    public final ENOVWebApplet applet = new ENOVWebApplet();
    private final String properties;
    private final URL codeBase;
    private final URL documentBase;

    public static void main(String[] args) throws Exception {
        ENOVWebAppletHost host = new ENOVWebAppletHost(args[0], toURL(args[1]), toURL(args.length > 2 ? args[2] : args[1]));
        host.open();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Script file to run (quit to leave the page):");
        for (String line = input.readLine(); line != null && !line.equals("quit"); line = input.readLine())
            if (line.trim().length() > 0)
                host.applet.Do(line.trim());
        host.leave();
        System.exit(0);
    }

    public ENOVWebAppletHost(String properties, URL codeBase, URL documentBase) {
        this.properties = properties;
        this.codeBase = codeBase;
        this.documentBase = documentBase;
    }

    /** A base given as a folder becomes its file: URL. */
    public static URL toURL(String base) throws MalformedURLException {
        return base.contains(":") ? new URL(base) : new File(base).getAbsoluteFile().toURI().toURL();
    }

    /** Shows the page: the window with the applet, init() and start(). */
    public ENOVWebApplet open() {
        applet.setStub(this);
        frame.add(applet);
        frame.setSize(800, 600);
        frame.setVisible(true);
        applet.init();
        applet.validate();
        applet.start();
        return applet;
    }

    /** Leaves the page: the V5 process is told to exit, the applet stopped and destroyed. */
    public void leave() {
        if (applet.getBaseViewer() != null)
            applet.getBaseViewer().exitProcess();
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return name.equals("ENOVIAWebProperties") ? properties : null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return frame.getToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { System.out.println("Browser: page opens " + url); }
    public void showDocument(URL url, String target) { System.out.println("Browser: window " + target + " opens " + url); }
    public void showStatus(String status) { System.out.println("Browser status: " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
