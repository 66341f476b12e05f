/*
 * Checks licensing at start-up. With a licence tag and no server URL, the V5 process shows its
 * licensing error, ends, and the crash listener receives its exit value. With a server URL that
 * refuses the tag, the viewer prints an error, starts no V5 process and writes no licensing
 * archive. Each case uses its own version, so its bin folder starts empty.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import enovwebstubs.ENOVWebAppletHost;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Licensing at start. The stand-ins hold no licence tag and the licence server refuses. */
public class LicensingTest {

    @Test(timeout = 60000)
    public void withoutATagTheV5ProcessShowsTheErrorAndEndsAndTheCrashListenerIsTold() throws Exception {
        // The ENOVIAWebLicense element gives the tag. No ENOVIAWebServerURL element follows, so no
        // licence server is involved.
        ENOVWebAppletHost host = StandIns.open(StandIns.properties("5.50", "<ENOVIAWebLicense>ENOVWebStandIn</ENOVIAWebLicense>"));
        BlockingQueue<Integer> ended = new ArrayBlockingQueue<Integer>(1);
        // ended::add fits processEnded(int), and autoboxing turns the exit code into an Integer
        // for the queue.
        host.applet.getBaseViewer().setCrashListener(ended::add);
        StandIns.closeDialog("Licensing Error", "You are not authorized to use this product. Contact your administrator.");
        // The dialog must be closed first. The V5 process then ends with exit code 3, which
        // reaches the crash listener within 10 s.
        assertEquals(Integer.valueOf(3), ended.poll(10, TimeUnit.SECONDS));
        assertTrue(new File(StandIns.bin("5.50"), "Archive_ENOVIAWebLicensing").isFile());
        host.leave();
    }

    @Test(timeout = 60000)
    public void theLicenceServerRefusesSoTheStartFails() throws Exception {
        int mark = StandIns.mark();
        // SERVER answers the licence request with a refusal, so the start stops before the V5
        // process is created.
        ENOVWebAppletHost host = StandIns.open(StandIns.properties("5.51",
                "<ENOVIAWebLicense>ENOVWebStandIn</ENOVIAWebLicense><ENOVIAWebServerURL>" + StandIns.SERVER + "</ENOVIAWebServerURL>"));
        StandIns.waitFor(mark, "Error : Unable to get the licence tags from " + StandIns.SERVER);
        assertNull(host.applet.getBaseViewer().getV5Process());
        // The licensing archive is written only after tags are obtained, so it must be absent
        // here.
        assertFalse(new File(StandIns.bin("5.51"), "Archive_ENOVIAWebLicensing").exists());
        host.leave();
    }
}
