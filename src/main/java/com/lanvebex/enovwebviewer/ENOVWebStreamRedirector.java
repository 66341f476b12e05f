package com.lanvebex.enovwebviewer;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
* This thread copies an output stream of the V5 process to a file,
* or to System.out when the file is null.
* It only reads what is available, so that halt() ends it while the process still runs.
*/
public class ENOVWebStreamRedirector extends Thread
{
   private InputStream in;
   private FileOutputStream out;
   /**
    * Volatile, so the loop sees halt() called from another thread.
    */
   private volatile boolean halted = false;

   public ENOVWebStreamRedirector(InputStream in, FileOutputStream out, String threadName)
   {
      super(threadName);
      setDaemon(true);
      this.in = in;
      this.out = out;
   }

   public void run()
   {
      byte[] buf = new byte[8192];
      try
      {
         while(!halted)
         {
            // Polling available() instead of a blocking read lets the loop check halted at least
            // every 100 ms.
            int n = in.available();
            if(n > 0)
            {
               // Reads at most one buffer of 8192 bytes; the rest is taken on the next pass.
               n = in.read(buf, 0, Math.min(n, buf.length));
               if(out != null)
               {
                  out.write(buf, 0, n);
                  // Flushed per chunk, so the file follows the process while it runs.
                  out.flush();
               }
               else
               {
                  System.out.write(buf, 0, n);
                  System.out.flush();
               }
            }
            else
            {
               sleep(100);
            }
         }
      }
      catch(Exception e)
      {
         // The stream is closed: the process has ended.
      }
   }

   public void halt()
   {
      halted = true;
   }
}
