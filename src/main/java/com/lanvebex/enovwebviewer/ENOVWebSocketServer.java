package com.lanvebex.enovwebviewer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
* This thread listens on the loopback for the requests of the V5 process
* and starts one ENOVWebSocketRequest for each connection.
*/
public class ENOVWebSocketServer extends Thread
{
   private ENOVWebBaseViewer viewer;
   private ServerSocket serverSocket;

   /**
    * Daemon, so a server that is never halted does not keep the JVM alive.
    */
   public ENOVWebSocketServer()
   {
      setDaemon(true);
   }

   /**
   * Opens the server socket at the preferred port, or at another free port when it is taken.
   * @return the port, or -1 when no port can be opened
   */
   public int initialize(ENOVWebBaseViewer viewer, int preferredPort)
   {
      this.viewer = viewer;
      try
      {
         // Bound to the loopback only, so only processes on this machine can connect; 50 is the
         // backlog of waiting connections.
         serverSocket = new ServerSocket(preferredPort, 50, InetAddress.getLoopbackAddress());
      }
      catch(IOException e)
      {
         try
         {
            // Port 0 lets the system choose a free port, so callers must use the returned port,
            // not preferredPort.
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
         }
         catch(IOException f)
         {
            f.printStackTrace();
            return -1;
         }
      }
      return serverSocket.getLocalPort();
   }

   /**
    * initialize must have returned a port first; otherwise serverSocket is null and the loop
    * throws.
    */
   public void run()
   {
      while(!serverSocket.isClosed())
      {
         try
         {
            // One thread per connection, so a slow request does not hold up accepting the next
            // one.
            new ENOVWebSocketRequest(viewer, serverSocket.accept()).start();
         }
         catch(IOException e)
         {
            // Closed by halt().
         }
      }
   }

   /**
    * Closing makes the blocked accept() throw, and isClosed() then ends the loop in run().
    */
   public void halt()
   {
      try
      {
         serverSocket.close();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }
}
