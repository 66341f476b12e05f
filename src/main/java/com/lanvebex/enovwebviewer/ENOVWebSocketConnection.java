/*
 * Carries the viewer's exchanges with the V5 process over one loopback TCP socket, as fixed-size
 * big-endian numbers or length-prefixed byte blocks. connect or initialize must run first, since
 * every other method uses the socket and the two data streams that they set up. Each send writes
 * into a buffered stream and then flushes, so a value leaves at once rather than waiting for more
 * data. Strings travel as UTF-8 through the same length-then-bytes framing that streamBytes uses
 * for stream chunks, and every I/O failure reaches the caller as ENOVWebSocketException.
 */
package com.lanvebex.enovwebviewer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
* One TCP connection between the viewer and the V5 process.
* Numbers are big-endian, a string or a byte array is sent as its length then its bytes.
*/
public class ENOVWebSocketConnection
{
   private Socket socket;
   private DataInputStream in;
   private DataOutputStream out;

   public void connect(int port) throws ENOVWebSocketException
   {
      try
      {
         // Only the loopback address is used. A port outside 0..65535 makes Socket throw
         // IllegalArgumentException, which is wrapped below so that callers handle one exception
         // type.
         initialize(new Socket(InetAddress.getLoopbackAddress(), port));
      }
      catch(IOException | IllegalArgumentException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   /**
    * Takes a socket that is already connected. connect ends up here too.
    */
   public void initialize(Socket socket) throws ENOVWebSocketException
   {
      this.socket = socket;
      try
      {
         in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         // The buffer holds written bytes until flush, which is why each send method below
         // flushes.
         out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      }
      catch(IOException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   public void sendInteger(int value) throws ENOVWebSocketException
   {
      try
      {
         // Sends four bytes, most significant first. For example, 26 goes out as 00 00 00 1A.
         out.writeInt(value);
         out.flush();
      }
      catch(IOException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   public int recvInteger() throws ENOVWebSocketException
   {
      try
      {
         // Blocks until four bytes arrive. A peer that closes first causes an EOFException, which
         // is wrapped like any other IOException.
         return in.readInt();
      }
      catch(IOException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   /**
    * Reads the same four-byte integer as recvInteger and does nothing else with it.
    */
   public int recvLoopId() throws ENOVWebSocketException
   {
      return recvInteger();
   }

   public void sendLong(long value) throws ENOVWebSocketException
   {
      try
      {
         // Sends eight bytes, most significant first.
         out.writeLong(value);
         out.flush();
      }
      catch(IOException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   public void sendString(String value) throws ENOVWebSocketException
   {
      // A null string is sent as length 0, exactly like "", so recvString gives "" for both. A
      // character such as é takes two UTF-8 bytes, so it goes out as length 2 followed by those
      // bytes.
      byte[] buf = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
      streamBytes(buf, buf.length);
   }

   public String recvString() throws ENOVWebSocketException
   {
      return new String(recvBytes(), StandardCharsets.UTF_8);
   }

   public byte[] recvBytes() throws ENOVWebSocketException
   {
      try
      {
         // The length prefix comes first. A negative length raises NegativeArraySizeException,
         // which the catch below turns into ENOVWebSocketException.
         byte[] buf = new byte[in.readInt()];
         // Blocks until every announced byte has arrived, or the stream ends.
         in.readFully(buf);
         return buf;
      }
      catch(IOException | NegativeArraySizeException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   /**
   * Sends one chunk of a stream: its length n, then the first n bytes of buf.
   */
   public void streamBytes(byte[] buf, int n) throws ENOVWebSocketException
   {
      try
      {
         // n must lie within 0..buf.length, because write takes the first n bytes of buf.
         out.writeInt(n);
         out.write(buf, 0, n);
         out.flush();
      }
      catch(IOException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }

   /**
   * Ends a stream with a chunk of length 0 (buf is null).
   */
   public void streamBytes(byte[] buf) throws ENOVWebSocketException
   {
      // buf is never read. The call only writes the four-byte length 0, which the receiver takes
      // as the end of the stream.
      streamBytes(new byte[0], 0);
   }

   public void close() throws ENOVWebSocketException
   {
      try
      {
         // Closing the socket also closes the input and output streams built on it.
         socket.close();
      }
      catch(IOException e)
      {
         throw new ENOVWebSocketException(e);
      }
   }
}
