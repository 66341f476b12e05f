/*
 * Drives ENOVWebBaseViewer directly from Java, with no applet host: start, run a script through
 * execute, detach, stop, then exitProcess. The other cases check the socket layer on its own. An
 * ENOVWebSocketServer whose preferred port is occupied must fall back to a free port and pass
 * request numbers it does not handle to the registered listener. A connection that closes part way
 * through a request must not leave its request thread running. Every server is halted at the end
 * so that its accept loop ends.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Another Java program embeds the viewer (UseFlag 3), and the socket rules that the viewer rests on. */
public class EmbeddedViewerTest {

    @Test(timeout = 60000)
    public void anotherProgramStartsDrivesAndEndsTheViewer() throws Exception {
        // Built with the constructor instead of the applet, using the root folder that already
        // holds the JNI library.
        ENOVWebBaseViewer viewer = new ENOVWebBaseViewer(StandIns.rootFolderWithJni().getPath(), null, null, "ENOVWebCustomTest", -1);
        int mark = StandIns.mark();
        viewer.start(); // ENOVWeb3D from PATH
        viewer.waitForV5Start();
        StandIns.waitFor(mark, "ENOVWeb3D: started on port " + viewer.getProcessSocketPort());
        Process v5 = viewer.getV5Process();
        File script = StandIns.script();
        // execute must return 1, the same value RunningAppletTest expects from Do.
        assertEquals(1, viewer.execute(script.getPath()));
        StandIns.waitFor(mark, "ENOVWeb3D: running script " + script);
        assertTrue(viewer.detachProcess());
        viewer.stop(); // before the V5 process ends: with UseFlag 3 its end also ends this JVM
        assertTrue(viewer.exitProcess());
        assertTrue(v5.waitFor(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void theServerTakesAnotherPortAndHandsUnknownRequestsToTheListener() throws Exception {
        ENOVWebBaseViewer viewer = new ENOVWebBaseViewer(StandIns.rootFolderWithJni().getPath(), null, null, "ENOVWebCustomTest", -1);
        BlockingQueue<Integer> requests = new ArrayBlockingQueue<Integer>(1);
        // The listener records the request number, then reads one integer and answers with that
        // integer plus one. For example, 41 comes back as 42, which proves that the listener used
        // the same connection.
        viewer.setRequestListener((request, connection) -> {
            requests.add(request);
            connection.sendInteger(connection.recvInteger() + 1);
        });
        ServerSocket taken = null;
        // Holds port 5129 so that initialize must fall back. If another program already holds it,
        // taken stays null and the port is occupied anyway.
        try {
            taken = new ServerSocket(5129, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            // already taken
        }
        ENOVWebSocketServer server = new ENOVWebSocketServer();
        // The preferred port fails, so initialize opens port 0, lets the system choose a free
        // port, and returns that port.
        int port = server.initialize(viewer, 5129);
        assertTrue(port > 0);
        assertNotEquals(5129, port);
        server.start();

        ENOVWebSocketConnection connection = new ENOVWebSocketConnection();
        connection.connect(port);
        // 26 is a request number that the viewer passes on to the listener, as the queued value
        // checked below shows.
        connection.sendInteger(26);
        connection.sendInteger(41);
        assertEquals(42, connection.recvInteger());
        // poll waits up to 5 s for the listener thread to record the request.
        assertEquals(Integer.valueOf(26), requests.poll(5, TimeUnit.SECONDS));

        // halt closes the server socket. That makes accept throw, and since the socket is now
        // closed the run loop ends.
        server.halt();
        server.join(5000);
        assertFalse(server.isAlive());
        // Releasing 5129 lets later cases use it.
        if (taken != null)
            taken.close();
    }

    @Test(timeout = 60000)
    public void aConnectionClosedInTheMiddleOfAnHttpRequestEndsItsThread() throws Exception {
        ENOVWebBaseViewer viewer = new ENOVWebBaseViewer(StandIns.rootFolderWithJni().getPath(), null, null, "ENOVWebCustomTest", -1);
        ENOVWebSocketServer server = new ENOVWebSocketServer();
        // initialize may fall back to any free port if 5129 is taken.
        int port = server.initialize(viewer, 5129);
        server.start();
        // The snapshot taken before the connection keeps request threads from earlier cases out of
        // the comparison.
        List<Thread> before = requestThreads();
        ENOVWebSocketConnection connection = new ENOVWebSocketConnection();
        connection.connect(port);
        connection.sendInteger(24);
        connection.sendInteger(31); // an address to parse follows, but the V5 process ends here
        connection.close();
        // Gives the request thread one second to see the closed socket and end.
        Thread.sleep(1000);
        List<Thread> after = requestThreads();
        after.removeAll(before);
        // After removing the earlier threads, nothing may remain: the request started by this
        // connection must have ended.
        assertEquals(new ArrayList<Thread>(), after);
        server.halt();
    }

    /**
     * Lists the ENOVWebSocketRequest threads that are still alive.
     */
    private static List<Thread> requestThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof ENOVWebSocketRequest && thread.isAlive())
                threads.add(thread);
        return threads;
    }
}
