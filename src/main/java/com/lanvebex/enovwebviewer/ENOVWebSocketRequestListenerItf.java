package com.lanvebex.enovwebviewer;

/**
* Listener registered by an embedding program for the requests
* that ENOVWebSocketRequest does not handle itself.
*/
public interface ENOVWebSocketRequestListenerItf
{
   /**
   * @param request the request number received from the V5 process
   * @param connection the connection it came on, to read its data and answer
   */
   void requestReceived(int request, ENOVWebSocketConnection connection) throws ENOVWebSocketException;
}
