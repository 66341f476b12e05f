/*
 * Starts one applet, detaches its V5 process and stops the applet. A second applet with the same
 * ENOVIAWebViewerID must then find that process and its port in the static registry of
 * ENOVWebJniNative and take it over instead of starting a new one. A script run through the second
 * applet shows that the V5 process now calls the second applet.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import enovwebstubs.ENOVWebAppletHost;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** A second viewer with the same ENOVIAWebViewerID reattaches to the running V5 process. */
public class ReattachTest {

    @Test(timeout = 60000)
    public void secondViewerReattachesToTheRunningV5Process() throws Exception {
        String properties = StandIns.properties("5.40", "<ENOVIAWebViewerID>reattach</ENOVIAWebViewerID>");
        ENOVWebAppletHost first = StandIns.open(properties);
        ENOVWebBaseViewer firstViewer = first.applet.getBaseViewer();
        firstViewer.waitForV5Start();
        Process v5 = firstViewer.getV5Process();
        // Detaching before stop keeps the V5 process alive, so that the second viewer can reattach
        // to it.
        firstViewer.detachProcess();
        first.applet.stop();

        ENOVWebAppletHost second = StandIns.open(properties);
        ENOVWebBaseViewer secondViewer = second.applet.getBaseViewer();
        // The second viewer reads the port that the first one registered, without starting a
        // process of its own.
        assertEquals(firstViewer.getProcessSocketPort(), secondViewer.getProcessSocketPort());
        // assertSame checks that the registry returns the first applet's Process object itself,
        // not just an equal one.
        assertSame(v5, secondViewer.jniWrapper.getProcessFromID("reattach"));
        // The V5 process now calls the second applet
        int mark = StandIns.mark();
        second.applet.Do(StandIns.script("Logo http://www.3ds.com/").getPath());
        StandIns.waitFor(mark, "Browser: window logourl opens http://www.3ds.com/");
        // When the second page is left, the V5 process ends, as the wait of up to 10 s checks.
        second.leave();
        assertTrue(v5.waitFor(10, TimeUnit.SECONDS));
    }
}
