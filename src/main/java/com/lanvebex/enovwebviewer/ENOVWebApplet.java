/*
 * Hosts the viewer in an applet: init reads the ENOVIAWebProperties parameter and builds an
 * ENOVWebBaseViewer on a canvas added to the applet, and start, stop and Do then forward to it,
 * doing nothing when init left it null.
 */
package com.lanvebex.enovwebviewer;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;

public class ENOVWebApplet extends Applet {

    private Canvas attachedCanvas = null;
    private ENOVWebBaseViewer baseViewer;
    
    public ENOVWebApplet() {
    }
    
    public void init() {
        String propertiesFile = null;
        
        propertiesFile = getParameter("ENOVIAWebProperties");
        if (propertiesFile == null || propertiesFile.length() == 0) {
            System.out.println("Error : ENOVIAWebProperties is not correctly set");
            System.err.println("Error : ENOVIAWebProperties is not correctly set");
            return;
        }
        attachedCanvas = new Canvas();
        add(attachedCanvas); 
        baseViewer = new ENOVWebBaseViewer(getCodeBase(), propertiesFile, attachedCanvas);
    }

    public void start() {
        Component parent = getParent();
        
        // Climbs the container chain to the nearest Frame so the loading box has a parent; with
        // none found, setParentFrame is not called.
        while (parent != null && !(parent instanceof Frame))
            parent = parent.getParent();
        
        if (parent != null && parent instanceof Frame)
            ENOVWebLoadingBox.setParentFrame((Frame)parent);

        if (baseViewer != null)
            baseViewer.start();
    }

    public void stop() {
        if (baseViewer == null)
            return;
        Process v5process = baseViewer.v5process;
        
        // A negative processSocketPort counts as the V5 process not having returned yet, so it is
        // destroyed before the viewer stops.
        if (v5process != null && baseViewer.processSocketPort < 0) {
            System.out.println("Warning : V5 process is killed before its return");
            v5process.destroy();
        }
        baseViewer.stop();
    }

    public int Do(String message) {
        return baseViewer == null ? 0 : baseViewer.execute(message);
    }

    public ENOVWebBaseViewer getBaseViewer() {
        return baseViewer;
    }
}
