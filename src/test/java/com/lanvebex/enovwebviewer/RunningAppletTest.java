/*
 * One applet with ENOVIAWebViewerID "running" is started once for the whole class and shared by
 * every case, so all cases talk to the same V5 process. Each case writes a script, runs it through
 * ENOVWebApplet.Do as the page would, and reads the V5 output that appears after a mark. The cases
 * cover loading plug-in jars, HTTP requests served for the V5 process, licensing message boxes,
 * logo and page reload, and the ODT detach.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import enovwebstubs.ENOVWebAppletHost;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the page and the V5 process ask of a started applet. */
public class RunningAppletTest {

    /**
     * Shared across cases, so they do not depend on each other's order except through the one V5
     * process.
     */
    private static ENOVWebAppletHost host;

    @BeforeClass
    public static void startTheApplet() throws Exception {
        host = StandIns.open(StandIns.properties("5.20", "<ENOVIAWebViewerID>running</ENOVIAWebViewerID>"));
        host.applet.getBaseViewer().waitForV5Start();
    }

    @AfterClass
    public static void leaveThePage() {
        host.leave();
    }

    /** Runs a script in the V5 process through ENOVWebApplet.Do, as the page does, and waits for its last answer. */
    private static String run(String last, String... lines) throws Exception {
        // Each line of the script is a command for the V5 process.
        File script = StandIns.script(lines);
        // The mark comes before Do, so the output returned covers only this script.
        int mark = StandIns.mark();
        assertEquals(1, host.applet.Do(script.getPath()));
        // Waiting for the start line first means that a last line left from an earlier script
        // cannot match.
        StandIns.waitFor(mark, "running script " + script);
        return StandIns.waitFor(mark, last);
    }

    @Test(timeout = 60000)
    public void loadsAPlugInJarAndRefusesUnsignedCode() throws Exception {
        // The run waits for the last command's result. The output then also holds the results of
        // the earlier commands.
        String output = run("LoadJar ENOVWebPluginNeedsUnsigned: failed", "LoadJar ENOVWebPlugin", "LoadJar ENOVWebPluginUnsigned",
                "LoadJar ENOVWebPluginPartlySigned", "LoadJar ENOVWebPluginNeedsUnsigned");
        File bin = StandIns.bin("5.20");
        assertTrue(output.contains("LoadJar ENOVWebPlugin: installed, libraries " + new File(bin, "libENOVWebPlugin.so") + ", bitmaps 1"));
        assertTrue(output.contains("LoadJar ENOVWebPluginUnsigned: failed"));
        assertTrue(output.contains("LoadJar ENOVWebPluginPartlySigned: failed")); // a library added after signing
        // A rejected jar must leave no library in bin.
        assertFalse(new File(bin, "libENOVWebPluginUnsigned.so").exists());
        assertFalse(new File(bin, "libENOVWebPluginPartlySigned.so").exists());
    }

    @Test(timeout = 60000)
    public void servesHttpForTheV5Process() throws Exception {
        String document = StandIns.SERVER + "doc/part.txt";
        // "Get address 10" asks for no more than 10 body bytes. A text that is not a URL must be
        // reported as unparsable.
        String output = run("Get not an address: unparsable", "Get " + document, "Get " + StandIns.SERVER + "doc/missing.txt",
                "Get " + document + " 10", "Get not an address");
        // (?s) lets . match line breaks. \\d+ accepts any session number, and the body size must
        // equal the archived file's length.
        assertTrue(output.matches("(?s).*Get " + document + ": opened 1, sent 1, status HTTP/1.1 200 OK, headers 3, "
                + "Set-Cookie: ENOVIAWebSession=\\d+, body " + new File(StandIns.ARCHIVE, "doc/part.txt").length() + " bytes.*"));
        assertTrue(output.contains("doc/missing.txt: opened 1, sent 0, body 0 bytes"));
        assertTrue(output.contains(", body 10 bytes")); // no more than the bytes asked
    }

    @Test(timeout = 60000)
    public void showsTheLicensingErrorsInAMessageBox() throws Exception {
        // Each licensing command opens its own dialog. The cases below close them in the same
        // order.
        run("licence timeout acknowledged 4", "LicenseError", "LicenseTimeout");
        StandIns.closeDialog("Licensing Error", "You are not authorized to use this product. Contact your administrator.");
        StandIns.closeDialog("Licensing Error", "Your license is no more valid.");
    }

    @Test(timeout = 60000)
    public void opensTheLogoAndReloadsThePageOnRefreshAll() throws Exception {
        // The page URL gets ?JdgFrame=viewer, where viewer is the JSFrame value from properties.
        // The reload comes after a detach.
        String output = run("Browser: page reloads " + StandIns.SERVER + "page.html?JdgFrame=viewer", "Logo http://www.3ds.com/", "RefreshAll");
        assertTrue(output.contains("Browser: window logourl opens http://www.3ds.com/"));
        assertTrue(output.contains("ENOVWeb3D: detached"));
    }

    @Test(timeout = 60000)
    public void runsTheScriptAndTheOdtDetachThatTheV5ProcessAsks() throws Exception {
        File inner = StandIns.script();
        // The inner script is empty. What is checked is that the V5 process asks the applet to run
        // it.
        String output = run("ENOVWeb3D: ODT dialog ended", "Script " + inner, "DetachForODT");
        assertTrue(output.contains("running script " + inner));
        // detached, then the same V5 process attached again to this applet, by its ENOVIAWebViewerID
        assertTrue(output.indexOf("ENOVWeb3D: detached") < output.indexOf("ENOVWeb3D: attached to applet port"));
    }
}
