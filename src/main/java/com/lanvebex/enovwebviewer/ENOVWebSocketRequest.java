package com.lanvebex.enovwebviewer;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
* This class checks the various requests received on the socket
* and performs the response.
*/
public class ENOVWebSocketRequest extends Thread
{
   private ENOVWebBaseViewer viewer;
   private Socket socket;

   /**
    * Handles exactly one request read from socket, then closes it.
    */
   public ENOVWebSocketRequest(ENOVWebBaseViewer viewer, Socket socket)
   {
      // Daemon, so a thread blocked on the socket does not keep the JVM from exiting.
      setDaemon(true);
      this.viewer = viewer;
      this.socket = socket;
   }

   public void run()
   {
      try
      {
         ENOVWebSocketConnection cnx = new ENOVWebSocketConnection();
         cnx.initialize(socket);
         // The first integer picks the request; everything read or written after it depends on
         // that case.
         int request = cnx.recvInteger();
         switch(request)
         {
            case ENOVWebSocketCommunicationID.EWSC_GET_CONTROL_INFORMATION:
            {
               // Initialize JAWT.
               int w = cnx.recvInteger();
               // The reply order is fixed: browser URI, root folder, 0, applet handle as an 8-byte
               // long, 1, properties. A null URI goes out as an empty string. The process then
               // sends one integer that must be read before closing.
               viewer.initJAWT(w);
               // Sends the appletPath.
               cnx.sendString(viewer.browserUri == null ? null : viewer.browserUri.toString());
               // Sends the data root.
               cnx.sendString(viewer.rootFolder);
               // Socket port process listen to.
               cnx.sendInteger(0);
               // Sends the appletHandle.
               cnx.sendLong(viewer.appletHandle);
               cnx.sendInteger(1);
               // Sends propENOVIAWebProperties.
               cnx.sendString(viewer.propENOVIAWebProperties);
               // Waits for mutex callback.
               cnx.recvInteger();
               break;
            }
            // 3 and 4 equal EWSC_LICENSING_ERROR and EWSC_LICENSING_ERROR_TIMEOUT. The ID is
            // echoed as the answer before the message box is shown.
            case 3:
            {
               cnx.sendInteger(request);
               new ENOVWebMessageBox(viewer).display(
                        "Licensing Error",
                        "You are not authorized to use this product. Contact your administrator.");
               break;
            }
            case 4:
            {
               cnx.sendInteger(request);
               new ENOVWebMessageBox(viewer).display(
                        "Licensing Error",
                        "Your license is no more valid.");
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_PROCESS_CREATED:
            {
               // The port is stored before the echo, so it is already set when the process reads
               // the answer.
               viewer.setProcessSocketPort(cnx.recvInteger());
               cnx.sendInteger(request);
               ENOVWebLoadingBox.hide();
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_HTTPREQUEST:
            {
               // Http requests management.
               proceedHttpRequest(cnx);
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_PLUGINREQUEST:
            {
               // JAR Loading.
               String jarPath = cnx.recvString();
               // The loop ID is read before the JAR is loaded, and unlockSocket is called with it
               // whatever loadJar returns, before any reply is written.
               int loopId = cnx.recvLoopId();
               // Loads the JAR.
               ENOVWebJarLoader loader = new ENOVWebJarLoader(viewer);
               boolean b = loader.loadJar(jarPath);
               // Unlock js thread.
               viewer.jniWrapper.unlockSocket(loopId);
               // Success reply: 1, library count, each name, then the bitmap button count. Failure
               // reply: 0 alone. Both are followed by one integer from the process.
               if(b)
               {
                  // Sends success.
                  cnx.sendInteger(1);
                  // Sends the list of .enodll to load.
                  List enovllList = loader.getLibrariesToLoad();
                  int n = enovllList.size();
                  cnx.sendInteger(n);
                  for(int i = 0; i < n; i++)
                  {
                     cnx.sendString((String) enovllList.get(i));
                  }
               // Send nbr of bitmap buttons.
               cnx.sendInteger(loader.getNbrBmp());
               }
               else
               {
                  // Sends failure.
                  cnx.sendInteger(0);
               }
               cnx.recvInteger();
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_DETACHVIEWERFORODT:
            {
               // Restart.
               cnx.sendInteger(request);
               // Process shutdown.
               viewer.sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_DETACHVIEWER);
               try
               {
                  sleep(3000);
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
               // The viewer restarts between the two messages with a 3000 ms wait on each side, so
               // this thread takes at least six seconds; an interrupted wait is only printed and
               // the sequence goes on.
               viewer.start();
               try
               {
                  sleep(3000);
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
               viewer.sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_ENDDETACHVIEWERFORODT);
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_SCRIPTVIEWERFORODT:
            {
               // Scripting.
               String script = cnx.recvString();
               cnx.sendInteger(request);
               viewer.execute(script);
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_LOGOCLICK:
            {
               // Display new window.
               String url = cnx.recvString();
               try
               {
                  // JSObject is reached by reflection, so no compile-time dependency on it is
                  // needed; any failure, including a parent that is not an Applet, is only
                  // printed.
                  Class jsObjectClass   = Class.forName( "netscape.javascript.JSObject" ) ;

                  Method getWindowMethod = jsObjectClass.getMethod( "getWindow" , Applet.class); 
                  Method evalMethod = jsObjectClass.getMethod( "eval" , String.class);
                  
                  Object win = getWindowMethod.invoke( null , viewer.attachedCanvas.getParent() );

                  String js = "javascript:open(\"" +url + "\", \"logourl\")";
                  evalMethod.invoke( win , js ) ;
               }
               catch(Exception e)
               {
                  System.out.println(e.getMessage());
               }
               break;
            }
            case ENOVWebSocketCommunicationID.EWSC_REFRESH_ALL:
            {
               // Release plugin to the browser.
               viewer.detachProcess();
               // The process is detached before the page reload is tried, and stays detached if
               // the reload fails.
               try
               {
                  Class jsObjectClass   = Class.forName( "netscape.javascript.JSObject" ) ;

                  Method getWindowMethod = jsObjectClass.getMethod( "getWindow" , Applet.class); 
                  Method evalMethod = jsObjectClass.getMethod( "eval" , String.class);
                  
                  Object win = getWindowMethod.invoke( null , viewer.attachedCanvas.getParent() );

                  String s = evalMethod.invoke( win , "window.parent.location" ).toString();
                  java.net.URL url = new java.net.URL(s);
                  // JdgFrame is added only when the parent URL has no query; an existing query is
                  // kept as it is.
                  if(url.getQuery() == null)
                  {
                     s = s + "?JdgFrame=" + viewer.propJSFrame;
                  }
                  String js = "window.parent.location = \"" + s + "\";";
                  evalMethod.invoke( win , js ) ;
               }
               catch(Exception e)
               {
                  System.out.println(e.getMessage());
               }
               break;
            }
            // 43 has no constant here; its string is read and dropped so the exchange is complete
            // before closing.
            case 43:
            {
               // Reads and ignores the received string.
               cnx.recvString();
               break;
            }
            default:
            {
               // A listener reads and answers the rest of the request itself; the connection is
               // closed once it returns. Without one, nothing after the ID is read.
               if(viewer.getRequestListener() != null)
               {
                  viewer.getRequestListener().requestReceived(request, cnx);
               }
               else
               {
                  System.out.println("Received : " + request);
               }
            }
         }
         // Closing ends the exchange for the process; every case must have read and written its
         // whole part by now.
         cnx.close();
         cnx = null;
      }
      catch(ENOVWebSocketException e)
      {
         // Any socket failure closes the socket quietly; other exceptions are not caught here.
         try
         {
            socket.close();
         }
         catch(IOException f)
         {
         }
      }
   }

   /**
    * Serves HTTP sub-requests on one connection until EWSC_HTTPDRIVER_CLOSECONNECTION or a socket
    * failure. State carries over: CONNECT sets host and port, OPENREQUEST builds conn, SENDREQUEST
    * opens is. Stored headers are never cleared, so they apply to every later OPENREQUEST.
    */
   private void proceedHttpRequest(ENOVWebSocketConnection cnx)
   {
      String host = "";
      // -1 makes java.net.URL use the protocol's default port if OPENREQUEST comes before CONNECT.
      int port = -1;
      String path = "";
      Hashtable requestProperties = new Hashtable();
      HttpURLConnection conn = null;
      InputStream is = null;
      while(true)
      {
          try
          {
              int request = cnx.recvInteger();
              switch(request)
              {
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_ADDREQUESTHEADERS:
                    // Request property.
                    {
                        // "Accept-Language: en\r\n" is stored as key "Accept-Language", value
                        // "en": one trailing CRLF is dropped, the split is at the first colon,
                        // only the value is trimmed. A line without a colon is dropped but still
                        // acknowledged; a repeated key replaces the earlier value.
                        String rq = cnx.recvString();
                        cnx.recvInteger();
                        if(rq.endsWith("\r\n"))
                        {
                            rq = rq.substring(0, rq.length() - 2);
                        }
                        int i = rq.indexOf(':');
                        if(i != -1)
                        {
                            requestProperties.put(rq.substring(0, i), rq.substring(i + 1).trim());
                        }
                        cnx.sendInteger(1);
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_ANALYSEPATH:
                    // Parse the url properties.
                    {
                        String rq = cnx.recvString();
                        int status = 0;
                        String urlHost = "";
                        String urlPath = "";
                        String query = "";
                        int urlPort = 0;
                        try
                        {
                            java.net.URL url = new java.net.URL(rq);
                            status = 1;
                            urlHost = url.getHost();
                            urlPath = url.getPath();
                            urlPort = url.getPort();
                            query = url.getQuery();
                            if(query != null && query.length() > 0)
                            {
                                urlPath += "?" + query;
                            }
                            if(urlPort == -1)
                            {
                                if("http".equalsIgnoreCase(url.getProtocol()))
                                {
                                    urlPort = 80;
                                }
                                else if("https".equalsIgnoreCase(url.getProtocol()))
                                {
                                    urlPort = 443;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // Url can not be parsed.
                        }
                        if(status != 0)
                        {
                            cnx.sendInteger(1);
                            cnx.sendString(urlHost);
                            cnx.sendInteger(urlPort);
                            cnx.sendString(urlPath);
                        }
                        else
                        {
                            cnx.sendInteger(0);
                        }
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_CONNECT:
                    // Set HTTP host.
                    {
                        // Only stores host and port; nothing connects yet, so the answer is always
                        // 1.
                        host = cnx.recvString();
                        port = cnx.recvInteger();
                        cnx.recvInteger(); // ignore dwFlags
                        // Success.
                        cnx.sendInteger(1);
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_OPENREQUEST:
                    // Creates the request.
                    {
                        String verb = cnx.recvString();
                        String objName = cnx.recvString();
                        int dwFlags = cnx.recvInteger();
                        String headers = cnx.recvString();
                        String proto = "http";
                        // Only this bit of dwFlags is tested; when set the request uses https.
                        if((dwFlags & 8388608) != 0)
                        {
                            proto = "https";
                        }
                        int status = 0;
                        if(conn != null)
                        {
                            conn.disconnect();
                        }
                        try
                        {
                            conn = (HttpURLConnection) ((new java.net.URL(proto, host, port, objName)).openConnection());
                            // Sets the method to use.
                            conn.setRequestMethod(verb);
                            // Allow to interact with the user.
                            conn.setAllowUserInteraction(true);
                            // Always doInput and doOutput.
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            // Never cache.
                            conn.setUseCaches(false);
                            // Sets the headers.
                            if(headers != null && headers.length() > 0)
                            {
                                int i = headers.indexOf(':');
                                if(i != -1)
                                {
                                    conn.setRequestProperty("Accept", headers.substring(i + 1).trim());
                                }
                            }
                            Enumeration e = requestProperties.keys();
                            while(e.hasMoreElements())
                            {
                                String key = (String) e.nextElement();
                                conn.setRequestProperty(key, (String) requestProperties.get(key));
                            }
                            status = 1;
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Success.
                        cnx.sendInteger(status);
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_SENDREQUEST:
                    // Sends the request and waits for the reply.
                    {
                        // unlockSocket is called whether or not the send worked, always before the
                        // status is written.
                        int loopId = cnx.recvLoopId();
                        cnx.recvInteger(); // ignore dwFlags
                        byte[] headers = cnx.recvBytes();
                        int status = 0;
                        try
                        {
                            // Received bytes, if any, are written to the request stream as its
                            // body; getInputStream then sends the request and waits for the reply,
                            // failing for an error status.
                            if(conn != null)
                            {
                                if(headers != null && headers.length > 0)
                                {
                                    conn.getOutputStream().write(headers);
                                }
                                is = conn.getInputStream();
                                status = 1;
                            }
                        }
                        catch(Exception e)
                        {
                            System.out.println(e.getMessage());
                        }
                        viewer.jniWrapper.unlockSocket(loopId);
                        // Success.
                        cnx.sendInteger(status);
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_GETRESPONSEHEADERS:
                    // Give at least the info headers.
                    {
                        // Needs a successful SENDREQUEST: with no response stream the answer is 0
                        // alone. Only levels 22 and 43 can succeed; on success the text and an
                        // index follow.
                        int currentIndex = cnx.recvInteger();
                        int dwInfoLevel = cnx.recvInteger();
                        String infos = cnx.recvString();
                        int status = 0;
                        try
                        {
                            if(conn != null && is != null)
                            {
                                // Get the headers.
                                if(dwInfoLevel == 22)
                                {
                                    // Builds the raw header block: the keyless status line first,
                                    // each field as "Key: value", every line ending in CRLF and a
                                    // blank line at the end, e.g. "HTTP/1.1 200
                                    // OK\r\nContent-Type: text/html\r\n\r\n". currentIndex goes
                                    // back unchanged.
                                    StringBuffer sb = new StringBuffer(64);
                                    int i = 0;
                                    for(; ;)
                                    {
                                        String key = conn.getHeaderFieldKey(i);
                                        String value = conn.getHeaderField(i);
                                        // Only both being null marks the end, because field 0 has
                                        // a value but no key.
                                        if(key == null && value == null)
                                        {
                                            break;
                                        }
                                        else if(key == null)
                                        {
                                            sb.append(value);
                                            sb.append("\r\n");
                                        }
                                        else if(key != null)
                                        {
                                            sb.append(key);
                                            sb.append(":");
                                            if(value != null)
                                            {
                                                sb.append(" ");
                                                sb.append(value);
                                            }
                                            sb.append("\r\n");
                                        }
                                        i++;
                                    }
                                    status = 1;
                                    sb.append("\r\n");
                                    infos = sb.toString();
                                }
                                // Get the "Set-Cookie:" header.
                                else if(dwInfoLevel == 43)
                                {
                                    // Returns the Set-Cookie field number currentIndex, counting
                                    // from 0, and currentIndex plus 1, so the caller can ask again
                                    // until it gets 0. With two cookies, index 0 and 1 succeed and
                                    // 2 fails.
                                    int j = 1; // field 0 is the status line, it has no key
                                    int ndx = 0;
                                    String value = null;
                                    String key = conn.getHeaderFieldKey(j);
                                    while(key != null && value == null)
                                    {
                                        if(key.equalsIgnoreCase("Set-Cookie"))
                                        {
                                            if(ndx == currentIndex)
                                            {
                                                value = conn.getHeaderField(j);
                                            }
                                            else
                                            {
                                                ndx++;
                                            }
                                        }
                                        j++;
                                        key = conn.getHeaderFieldKey(j);
                                    }
                                    if(value == null)
                                    {
                                        status = 0;
                                    }
                                    else
                                    {
                                        status = 1;
                                        currentIndex++;
                                        infos = "Set-Cookie: " + value;
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Success.
                        cnx.sendInteger(status);
                        if(status == 1)
                        {
                            cnx.sendString(infos);
                            cnx.sendInteger(currentIndex);
                        }
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_GETBODY:
                    // Parse the response.
                    {
                        cnx.recvInteger(); // ignore lpBuffer
                        int nbByteToRead = cnx.recvInteger();
                        // Zero or a negative count means read to the end of the body, marked -1.
                        if(nbByteToRead <= 0)
                        {
                            nbByteToRead = -1;
                        }
                        // Reads in chunks of at most 0x100000 (1048576) bytes, each sent as one
                        // chunk: a limit of 1500000 takes at most 1048576, then at most 451424. A
                        // read of -1 at end of body also ends the loop.
                        byte[] buffer = new byte[0x100000];
                        boolean streaming = false;
                        try
                        {
                            if(conn != null)
                            {
                                // Creates the inputstream.
                                InputStream in = conn.getInputStream();
                                // Then parse the response, no more than the bytes asked.
                                int n = in.read(buffer, 0, nbByteToRead == -1 ? buffer.length : Math.min(buffer.length, nbByteToRead));
                                // Success.
                                cnx.sendInteger(1);
                                // Once 1 is sent, a failure must still end with the zero-length
                                // chunk, not 0, so the reply keeps its shape.
                                streaming = true;
                                while((nbByteToRead == -1 || nbByteToRead > 0) && n > 0)
                                {
                                    cnx.streamBytes(buffer, n);
                                    if(nbByteToRead != -1)
                                    {
                                        nbByteToRead -= n;
                                        if(nbByteToRead <= 0)
                                        {
                                            break;
                                        }
                                    }
                                    n = in.read(buffer, 0, nbByteToRead == -1 ? buffer.length : Math.min(buffer.length, nbByteToRead));
                                }
                                cnx.streamBytes(null); // Stop.
                            }
                        }
                        catch(Exception e)
                        {
                            // Failure, or the end of the bytes already streamed.
                            if(streaming)
                            {
                                cnx.streamBytes(null);
                            }
                            else
                            {
                                cnx.sendInteger(0);
                            }
                            e.printStackTrace();
                        }
                        break;
                    }
                case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_CLOSECONNECTION:
                    // End.
                    {
                        // Acknowledged before the disconnect; returning hands control back to run,
                        // which closes the socket.
                        cnx.sendInteger(1);
                        if(conn != null)
                        {
                            conn.disconnect();
                        }
                        return;
                    }
                default:
                    System.out.println("?? " + request);
              }
          }
          catch(ENOVWebSocketException e)
          {
              // Connection closed by the V5 process.
              return;
          }
      }
   }
}
