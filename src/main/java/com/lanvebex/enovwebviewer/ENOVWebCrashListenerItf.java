package com.lanvebex.enovwebviewer;

/**
* Listener registered by an embedding program, told when the V5 process ends by itself.
*/
public interface ENOVWebCrashListenerItf
{
   /**
   * @param exitValue exit code of the V5 process
   */
   void processEnded(int exitValue);
}
