package com.lanvebex.enovwebviewer;

/**
* This exception is thrown when a socket exchange with the V5 process fails.
*/
public class ENOVWebSocketException extends Exception
{
   /**
    * Only wraps a cause; callers read the underlying failure from it.
    */
   public ENOVWebSocketException(Throwable cause)
   {
      super(cause);
   }
}
