/*
 * Checks how a started viewer detaches from its V5 process, asks it to exit, and stops. Afterwards
 * no server, request or redirector thread may remain, and the V5 process must have ended. The
 * second case stops the applet before the V5 process ever reports, and expects stop to end that
 * process anyway and reset the port to -1.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import enovwebstubs.ENOVWebAppletHost;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Detach, exit and stop. */
public class DetachExitStopTest {

    /**
     * Scans every live thread in the JVM for the three thread types that the viewer starts.
     */
    private static boolean viewerThreadsAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.isAlive() && (thread instanceof ENOVWebSocketServer || thread instanceof ENOVWebAppletSafeThread
                    || thread instanceof ENOVWebStreamRedirector))
                return true;
        return false;
    }

    @Test(timeout = 60000)
    public void detachesExitsAndStops() throws Exception {
        ENOVWebAppletHost host = StandIns.open(StandIns.properties("5.30", ""));
        ENOVWebBaseViewer viewer = host.applet.getBaseViewer();
        viewer.waitForV5Start();
        Process v5 = viewer.getV5Process();
        int mark = StandIns.mark();
        // Detaching must come before exitProcess in this case, and the mark taken just above
        // limits the wait to the detach message.
        assertTrue(viewer.detachProcess());
        StandIns.waitFor(mark, "ENOVWeb3D: detached");
        assertTrue(viewer.exitProcess());
        assertTrue(v5.waitFor(10, TimeUnit.SECONDS));
        // The V5 process ended through exitProcess, not by being killed, so its exit code is 0.
        assertEquals(0, v5.exitValue());
        host.applet.stop();
        assertFalse(viewerThreadsAlive());
        assertFalse(viewer.exitProcess()); // nobody answers any more
        host.leave();
    }

    @Test(timeout = 60000)
    public void stopKillsAV5ProcessThatNeverReported() throws Exception {
        ENOVWebAppletHost host = StandIns.open(StandIns.properties("5.31", ""));
        Process v5 = host.applet.getBaseViewer().getV5Process();
        host.applet.stop();
        assertTrue(v5.waitFor(10, TimeUnit.SECONDS));
        // -1 is the value that getPortFromID also returns for an unknown ID.
        assertEquals(-1, host.applet.getBaseViewer().getProcessSocketPort());
        host.leave();
    }
}
