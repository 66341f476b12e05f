/*
 * Starts the applet through ENOVWebAppletHost and checks what a start leaves behind: files
 * unpacked into the version's code/bin folder, the window handle passed to the V5 process, and the
 * loading box hidden. A second case installs a V5 program that cannot run, and a third gives a
 * version path that climbs out of the install folder and expects no process. Every case calls
 * host.leave at the end so that the next case starts on a clean page.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import enovwebstubs.ENOVWebAppletHost;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import org.junit.Test;

/** The applet starts in a page. */
public class AppletStartTest {

    @Test(timeout = 60000)
    public void startsFromTheServerArchiveAndHandsItsWindowToTheV5Process() throws Exception {
        // The mark is taken before the applet opens, so waitFor reads only the output of this
        // start.
        int mark = StandIns.mark();
        // Properties and version are files on the server, against the code base
        ENOVWebAppletHost host = new ENOVWebAppletHost("ENOVIAWebProperties.xml", new URL(StandIns.SERVER), new URL(StandIns.SERVER));
        ENOVWebBaseViewer viewer = host.open().getBaseViewer();
        viewer.waitForV5Start();
        // The expected port comes from the viewer, so the line only matches if the V5 process
        // reports the socket port that this viewer holds.
        String output = StandIns.waitFor(mark, "ENOVWeb3D: started on port " + viewer.getProcessSocketPort());

        File bin = StandIns.bin("V5R18SP4");
        assertTrue(new File(bin, "Archive_ENOVIAWebLicensing").isFile());
        assertTrue(new File(bin, "ENOVWeb3D").canExecute());
        assertTrue(new File(bin, "libENOVWebV5Runtime.so").isFile()); // from the jar named by Prereq.ini
        assertTrue(new File(bin, "libENOVWebV5Graphics.so").isFile()); // from the jar named by that jar's Prereq.ini
        assertTrue(new File(bin, "libENOVWebJniNative.so").isFile());
        // initJAWT returns -1 for a canvas that is null or not shown, so a positive value means
        // the canvas was on screen.
        assertTrue(viewer.appletHandle > 0);
        // bin is <version>/linux_a/code/bin, so bin.getParentFile() is code and code.getParent()
        // is <version>/linux_a, which is the root folder the V5 process must report.
        assertTrue(output.contains("applet " + StandIns.SERVER + ", root folder " + bin.getParentFile().getParent()
                + ", window handle " + viewer.appletHandle));
        for (Window window : Window.getWindows())
            assertFalse(window instanceof Dialog && window.isShowing()); // the loading box is hidden
        host.leave();
    }

    @Test(timeout = 60000)
    public void reportsAV5ProcessThatCannotBeStarted() throws Exception {
        File bin = StandIns.bin("5.10");
        bin.mkdirs();
        // The file exists but lacks execute permission, so launching it fails and the viewer
        // prints its creation error.
        new File(bin, "ENOVWeb3D").createNewFile(); // installed, but not executable
        int mark = StandIns.mark();
        ENOVWebAppletHost host = StandIns.open(StandIns.properties("5.10", ""));
        StandIns.waitFor(mark, "Error : Creation failed !");
        host.leave();
    }

    @Test(timeout = 60000)
    public void refusesAVersionThatLeavesTheInstallFolder() throws Exception {
        // Under HOME/3DS/ENOVIA, "5/../../.." resolves through ENOVIA and 3DS back to HOME. That
        // lies outside the install folder, so no process must be created.
        ENOVWebAppletHost host = StandIns.open(StandIns.properties("5/../../..", ""));
        assertNull(host.applet.getBaseViewer().getV5Process());
        host.leave();
    }
}
