/*
 * Serves one local socket connection on its own thread. The first integer read selects a single
 * command, which is answered through the shared viewer, and the socket is closed afterwards. Most
 * commands exchange a fixed sequence of integers, strings and longs with the client. The HTTP
 * command instead enters a loop in proceedHttpRequest that runs HTTP on the client's behalf. That
 * loop keeps the server, port, collected headers, connection and response stream across commands,
 * so the client must connect, open, send and only then read headers or body.
 */
package com.lanvebex.enovwebviewer;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/// <summary>
/// Receive and process socket requests
/// </summary>
public class ENOVWebSocketRequest extends Thread {

    /// <summary>Viewer</summary>
    private ENOVWebBaseViewer viewer;
    
    /// <summary>Socket to communicate with the client</summary>
    private Socket socket;

    /// <summary>Constructor</summary>
    public ENOVWebSocketRequest(ENOVWebBaseViewer parent, Socket inSocket) {
        // Set in the constructor because setDaemon must run before the thread starts; as a daemon,
        // a request still blocked on the socket does not keep the JVM alive.
        setDaemon(true);
        this.viewer = parent;
        this.socket = inSocket;
    }
    
    /// <summary>This method will receive a request and process it</summary>
    public void run() {
        try {
            
            // The wrapper supplies the typed reads and writes used below; any read or write
            // failure surfaces as ENOVWebSocketException and ends in the catch at the bottom.
            ENOVWebSocketConnection socketConnection = new ENOVWebSocketConnection();
            socketConnection.initialize(socket);
            
            // Each connection carries one command, because the socket is closed once the switch
            // finishes, whatever the branch.
            int recvCommand = socketConnection.recvInteger();
            switch (recvCommand) {
                // JAWT is started before anything is sent, so the client gets the properties only
                // after initJAWT has returned.
                case ENOVWebSocketCommunicationID.EWSC_GET_CONTROL_INFORMATION: {
                    // retrieve JAWT version to use
                    int jawtVersion = socketConnection.recvInteger();
                    
                    // run JAWT
                    viewer.initJAWT(jawtVersion);
                    
                    // send Web Viewer properties
                    socketConnection.sendString(viewer.cleanedUrl);
                    socketConnection.sendString(viewer.rootFolder);
                    // The fixed 0 and 1 around the handle are sent regardless of viewer state; the
                    // client must read string, string, int, long, int, string in exactly this
                    // order.
                    socketConnection.sendInteger(0);
                    socketConnection.sendLong(viewer.appletHandle);
                    socketConnection.sendInteger(1);
                    socketConnection.sendString(viewer.propENOVIAWebProperties);
                    
                    // If the client closes instead of answering, the read throws and the catch
                    // closes the raw socket.
                    socketConnection.recvInteger(); // Note: This is needed to detect that the socket has been closed
                    break;
                }
                // Cases 3 and 4 differ only in their message text; both echo the command value
                // back to the client as the acknowledgement.
                case 3: {
                    // send feedback to the client
                    socketConnection.sendInteger(recvCommand);
                    
                    // Display a warning message
                    ENOVWebMessageBox msgBox = new ENOVWebMessageBox(viewer);
                    msgBox.display("Licensing Error", "You are not authorized to use this product. Contact your administrator.");
                    break;
                }
                case 4: {
                    // send feedback to the client
                    socketConnection.sendInteger(recvCommand);
                    
                    // Display a warning message
                    ENOVWebMessageBox msgBox = new ENOVWebMessageBox(viewer);
                    msgBox.display("Licensing Error", "Your license is no more valid.");
                    break;
                }
                // The port is stored on the viewer before the echo is sent, so it is already set
                // by the time the client sees the acknowledgement.
                case ENOVWebSocketCommunicationID.EWSC_PROCESS_CREATED: {
                    // Retrieve the port that will be used for the java process
                    int processSocketPort = socketConnection.recvInteger();
                    viewer.setProcessSocketPort(processSocketPort);
                    
                    // send feedback to the client
                    socketConnection.sendInteger(recvCommand);
                    // The loading box is dismissed only once the client reports that the process
                    // exists.
                    ENOVWebLoadingBox.hide();
                    break;
                }
                // Steps run in a fixed order: echo, ask the process to detach, wait 3 s, restart
                // the viewer, wait 3 s, then report the end of the detach. This blocks only this
                // request thread, about six seconds in all.
                case ENOVWebSocketCommunicationID.EWSC_DETACHVIEWERFORODT: {
                    socketConnection.sendInteger(recvCommand);
                    viewer.sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_DETACHVIEWER);
                    
                    try
                    {
                            
                        Thread.sleep(3000);
                    }
                    catch(Exception e)
                    {
                        // An interrupted sleep is only printed; the sequence continues with a
                        // shorter wait.
                        e.printStackTrace();
                    }
                    viewer.start();
                    try
                    {
                            Thread.sleep(3000);
                    }
                    catch(Exception e){ e.printStackTrace(); }

                    viewer.sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_ENDDETACHVIEWERFORODT);
                    break;
                }
                // The jar name is read before the loop id, matching the order in which the client
                // writes them.
                case ENOVWebSocketCommunicationID.EWSC_PLUGINREQUEST: {
                    // Retrieve the jar string
                    String jarName = socketConnection.recvString();
                    
                    // Retrieve the loop id
                    int loopId = socketConnection.recvLoopId();
                    
                    // Load Jar
                    ENOVWebJarLoader jarLoader = new ENOVWebJarLoader(viewer); 
                    
                    // The result is kept while the socket loop is unlocked, so the client's loop
                    // is released whether or not loading worked.
                    boolean isOK = jarLoader.loadJar(jarName);
                    
                    // Unlock socket
                    viewer.jniWrapper.unlockSocket(loopId);

                    // Send feedback
                    if (isOK) {
                        // On success the reply is 1, the library count, one name per library, then
                        // the BMP count. For example, two libraries give 1, 2, name, name, count;
                        // a failure sends only 0.
                        socketConnection.sendInteger(1);
                        
                        // send libraries to load
                        List libList = jarLoader.getLibrariesToLoad();
                        int nbrLibs = libList.size();
                        socketConnection.sendInteger(nbrLibs);
                        for (int i = 0; i < nbrLibs; i++) {
                            socketConnection.sendString((String)libList.get(i));
                        }

                        // Send res images BMP
                        socketConnection.sendInteger(jarLoader.getNbrBmp());
                    }
                    else {
                        socketConnection.sendInteger(0);
                    }
                    
                    // Wait command start
                    socketConnection.recvInteger();
                    // The integer read just before this point is the client's start signal and its
                    // value is ignored; the socket is then closed.
                    break;
                }
                case ENOVWebSocketCommunicationID.EWSC_HTTPREQUEST: {
                    // Treat http request
                    proceedHttpRequest(socketConnection);
                    break;
                }
                // No reply is sent for this command; the URL is opened through the page's
                // JavaScript in a window named logourl.
                case ENOVWebSocketCommunicationID.EWSC_LOGOCLICK:
            	{
            		String url = socketConnection.recvString();
            		try
            		{                
                        // JSObject is reached by reflection, so a missing class only prints a
                        // message in the catch below instead of failing to load this class.
                        Class jsObjectClass = Class.forName("netscape.javascript.JSObject");
                
                        Method getWindowMethod = jsObjectClass.getMethod("getWindow", new Class[] { Applet.class } );
                        Method evalMethod   = jsObjectClass.getMethod("eval", new Class[] { String.class } );
                
                        // The canvas's parent is passed as the Applet argument of getWindow; if it
                        // is not one, invoke throws and the catch prints the message.
                        Object jsObjectParent = getWindowMethod.invoke(null, new Object[] { viewer.attachedCanvas.getParent() } );
                        String zOpenURL = "javascript:open(\"" + url + "\", \"logourl\")";
                        evalMethod.invoke(jsObjectParent, new Object[] { zOpenURL } );
                    }
                    catch(Exception exception)
                    {
                        System.out.println(exception.getMessage());
                    }
            		
            		break;
            	}
                // The process is detached before the page reload is requested, and nothing is sent
                // back to the client.
                case ENOVWebSocketCommunicationID.EWSC_REFRESH_ALL:
                	{
                		   viewer.detachProcess();
                           
                		   try
                           {                
                               Class jsObjectClass = Class.forName("netscape.javascript.JSObject");
                                   
                               Method getWindowMethod = jsObjectClass.getMethod("getWindow", new Class[] { Applet.class } );
                               Method evalMethod   = jsObjectClass.getMethod("eval", new Class[] { String.class } );
                                   
                               Object jsObjectParent = getWindowMethod.invoke(null, new Object[] { viewer.attachedCanvas.getParent() } );
                               // Reads the parent page address through JavaScript; a null result
                               // fails on toString and lands in the catch.
                               String zOpenURL = evalMethod.invoke(jsObjectParent, new Object[] { "window.parent.location.href" } ).toString();
                                  
                               URL uri 		=	new URL(zOpenURL);
                               String zQuery	=	uri.getQuery();
                               if ( zQuery == null)
                               {
                                   zOpenURL	+= "?JdgFrame=" + viewer.propJSFrame;
                               }
                               // Assigning location makes the browser load the parent page again.
                               String zOpenJSQuery = "window.parent.location = \"" + zOpenURL + "\";";
                               evalMethod.invoke(jsObjectParent, new Object[] { zOpenJSQuery } );
                           }
                           catch(Exception exception)
                           {
                               System.out.println(exception.getMessage());
                           }
            		
                	break;
                	}
                // The acknowledgement is sent before the script runs, so the client does not wait
                // on the script's execution.
                case ENOVWebSocketCommunicationID.EWSC_SCRIPTVIEWERFORODT: {
                    // Execute the script
                    String script = socketConnection.recvString();
                     
                    // Send feedback
                    socketConnection.sendInteger(recvCommand);
                    
                    viewer.execute(script);
                    break;
                }
                // Unknown commands are only printed; the socket is still closed below.
                default: {
                    
                    System.out.println("Received : " + recvCommand);
                    break;
                }
            }

            // Close the socket
            socketConnection.close();
            socketConnection = null;
        }
        catch (ENOVWebSocketException ex) {
            try {
                socket.close();
            }
            catch (IOException close_ex) {
            }
        }
    }
    
    /// <summary>Proceed http request</summary>
    private void proceedHttpRequest(ENOVWebSocketConnection socketConnection) {
        // Create data
        String receivedServer = "";
        // These values persist across loop passes: CONNECT sets server and port, ADDREQUESTHEADERS
        // fills the table, and OPENREQUEST uses all three. The table is never cleared, so headers
        // added earlier also go into requests opened later in the same session.
        int receivedPort = -1;
        String receivedRequestType = "";
        Hashtable receivedPropertiesList =  new Hashtable();
        
        // The connection and its response stream outlive single commands; SENDREQUEST sets is, and
        // GETRESPONSEHEADERS answers only when both are set.
        HttpURLConnection connection = null;
        InputStream is = null;
        
        boolean exit = false;
        // The loop ends on CLOSECONNECTION or when a socket read or write fails.
        while (!exit) {
            try {
                int receivedCommand = socketConnection.recvInteger();
                switch (receivedCommand) {
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_ANALYSEPATH: {
                        // Receive the URL to parse
                        String urlToParse = socketConnection.recvString();
                        
                        // Parse the URL
                        boolean isOk = false;
                        String server = "";
                        String requestType = "";
                        String options = "";
                        int port = 0;
                        try {
                            URL url = new URL(urlToParse);
                            // Set right after the constructor succeeds, so any malformed URL
                            // leaves isOk false and the reply is 0.
                            isOk = true;
                            server = url.getHost();
                            requestType = url.getPath();
                            port = url.getPort();
                            
                            String query = url.getQuery();
                            if (query != null && query.length() > 0)
                                requestType = requestType + "?" + query;
                            
                            // if no port get default depending on protocol
                            if (port == -1) {
                            	if ("http".equalsIgnoreCase(url.getProtocol()))
                            		port = 80;
                            	else if ("https".equalsIgnoreCase(url.getProtocol()))
                            		port = 443;
                            }	
                        }
                        catch (Exception url_ex) {
                        }
                        
                        // Send feedback for the parsing
                        if (isOk) {
                            socketConnection.sendInteger(1);
                            socketConnection.sendString(server);
                            socketConnection.sendInteger(port);
                            socketConnection.sendString(requestType);
                        }
                        else {
                            socketConnection.sendInteger(0);
                        }
                        
                        break;
                    }
                    // Only records the target; no network connection is made here. The property
                    // count is read and discarded, and the reply is always 1.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_CONNECT: {
                        receivedServer = socketConnection.recvString();
                        receivedPort = socketConnection.recvInteger();
                        
                        // Receive the list of properties
                        socketConnection.recvInteger(); // nbrOfProperties
                        
                        // Send feedback
                        socketConnection.sendInteger(1);
                        break;
                    }
                    // propLocation is read only to keep the stream aligned.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_ADDREQUESTHEADERS: {
                        String property = socketConnection.recvString();
                        socketConnection.recvInteger(); // propLocation
                        
                        if (property.endsWith("\r\n"))
                            property = property.substring(0, property.length() - 2);

                        
                        // Add properties to list
                        int columnIndex = property.indexOf(':');
                        // The name is taken up to the first colon and is not trimmed, while the
                        // value is trimmed. For example, Cookie: a=b with CRLF gives key Cookie
                        // and value a=b. A repeated name replaces the earlier value, and lines
                        // without a colon are dropped.
                        if (columnIndex != -1)
                            receivedPropertiesList.put(property.substring(0, columnIndex), property.substring(columnIndex + 1).trim());
                        
                        // Send feedback
                        socketConnection.sendInteger(1);
                        
                        break;
                    }
                    // Opens a new request using the server and port from CONNECT; the client must
                    // send all four fields even if some are empty.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_OPENREQUEST: {
                        receivedRequestType = socketConnection.recvString();
                        String filePath = socketConnection.recvString();
                        int securePort = socketConnection.recvInteger();
                        String acceptType = socketConnection.recvString();

                        // Set protocol
                        String protocol = "http";
                        // https is chosen only when that bit of securePort is set; otherwise plain
                        // http is used.
                        if ((securePort & 8388608) != 0)
                            protocol = "https";
                        
                        // Initialize connection, releasing the one it replaces
                        boolean isOk = false;
                        // Any earlier connection is disconnected before being replaced.
                        if (connection != null)
                            connection.disconnect();
                        try {
                            // The connection is assigned before its settings are applied, so if a
                            // later call throws it stays assigned while the reply is 0.
                            connection = (HttpURLConnection)(new URL(protocol, receivedServer, receivedPort, filePath)).openConnection();
                            // An unsupported method name makes HttpURLConnection throw, which
                            // gives a 0 reply.
                            connection.setRequestMethod(receivedRequestType);
                            connection.setAllowUserInteraction(true);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches( false );
                            
                            // Add additional properties
                            if (acceptType != null && acceptType.length() > 0) {
                                // The accepted type follows the colon
                                int columnIndex = acceptType.indexOf(':');
                                if (columnIndex != -1)
                                    connection.setRequestProperty("Accept", acceptType.substring(columnIndex + 1).trim());
                            }
                            
                            // Every stored header is applied, in the table's unspecified order.
                            Enumeration hashKeys = receivedPropertiesList.keys();
                            while (hashKeys.hasMoreElements()) {
                                String key = (String)hashKeys.nextElement();
                                
                                connection.setRequestProperty(key, (String)receivedPropertiesList.get(key));
                            }
                            
                            isOk = true;
                        }
                        catch (Exception connection_ex) {
                            connection_ex.printStackTrace();
                        }
                        
                        // Send feedback
                        socketConnection.sendInteger(isOk ? 1 : 0);
                        break;
                    }
                    // The content length is read and ignored; the length of the received bytes
                    // decides what is written.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_SENDREQUEST: {
                        // Retrieve loopdID
                        int loopId = socketConnection.recvLoopId();
                        // Receive contentLength
                        socketConnection.recvInteger();
                        // Retrieve postParameters
                        byte[] postParameters = socketConnection.recvBytes();
                        
                        // Data
                        boolean isOk = false;
                        try {
                            if (connection != null) {
                                // Send post
                                if (postParameters != null && postParameters.length > 0) {
                                    // The body is written only when bytes were received; an empty
                                    // body skips the output stream.
                                    OutputStream outputStream = connection.getOutputStream();
                                    outputStream.write(postParameters);
                                }
                                
                                // Initialize inputstream in order to read
                                is = connection.getInputStream();
                                isOk = true;
                            }
                        }
                        catch (Exception inputstream_ex) {
                            // Any failure, including a missing connection, only prints and leaves
                            // isOk false.
                            System.out.println(inputstream_ex.getMessage());
                        }

                        // Unlock socket
                        viewer.jniWrapper.unlockSocket(loopId);
                        
                        // Send feedback
                        socketConnection.sendInteger(isOk ? 1 : 0);
                        
                        break;
                    }
                    // The header index is read first, then the field type and field, and the index
                    // is sent back after the field on success.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_GETRESPONSEHEADERS: {
                        // Retrieve cookie index
                        int headerIndex = socketConnection.recvInteger();
                        // Retrieve fieldType
                        int fieldType = socketConnection.recvInteger();
                        // Retrieve field
                        String field = socketConnection.recvString();
                        
                        // Get info
                        boolean isOk = false;
                        try {
                            if (connection != null && is != null) {
                                // Type 22 returns the whole header block with CRLF line ends,
                                // closed by a blank line. For example: HTTP/1.1 200 OK, then
                                // Content-Type: text/html, then an empty line. The index comes
                                // back unchanged.
                                if (fieldType == 22) {
                                    StringBuffer buffer = new StringBuffer(64);
                                    
                                    String headerName;
                                    String headerValue;

                                    // Go through the header
                                    for (int i = 0; ; i++) {
                                        // The walk stops at the first position where both name and
                                        // value are null.
                                        headerName = connection.getHeaderFieldKey(i);
                                        headerValue = connection.getHeaderField(i);

                                        if (headerName == null && headerValue == null)
                                            break;

                                        // An entry without a name, such as the status line
                                        // HttpURLConnection reports at position 0, is written
                                        // bare.
                                        if (headerName == null) {
                                            // Continuation line
                                            buffer.append(headerValue);
                                            buffer.append("\r\n");
                                        } else if (headerName != null) {
                                            // Field
                                            buffer.append(headerName);
                                            buffer.append(":");
                                            if (headerValue != null) {
                                                buffer.append(" ");
                                                buffer.append(headerValue);
                                            }
                                            buffer.append("\r\n");
                                        }
                                    }

                                    buffer.append("\r\n");
                                    field = buffer.toString();
                                    isOk = true;
                                }
                                else if (fieldType == 43) {
                                    // Go through the header from its start, after the status line that has no name
                                    int headerPos = 1;
                                    // The scan stops at the first position without a name, so
                                    // headers after such a gap are never examined.
                                    String headerName = connection.getHeaderFieldKey(headerPos);
                                    String headerValue = null;
                                    int cookieIndex = 0;
                                    
                                    // Get the cookie with the requested index
                                    while (headerName != null && headerValue == null) {
                                        // For example, with Date, Set-Cookie a and Set-Cookie b at
                                        // positions 1 to 3, index 1 skips a at position 2 and
                                        // matches b at position 3.
                                        if (headerName.equalsIgnoreCase("Set-Cookie")) {
                                            if (cookieIndex == headerIndex)
                                                headerValue = connection.getHeaderField(headerPos);
                                            else
                                                cookieIndex++;
                                        }
                                        headerName = connection.getHeaderFieldKey(++headerPos);
                                    }
                                    
                                    // Check value
                                    if (headerValue == null) {
                                        isOk = false;
                                    }
                                    else {
                                        field = "Set-Cookie: " + headerValue;
                                        // Returning the next index lets the client walk through
                                        // the cookies; asking past the last one gives 0.
                                        headerIndex++;
                                        isOk = true;
                                    }
                                }
                            }
                        }
                        catch (Exception connection_info_ex) {
                            connection_info_ex.printStackTrace();
                        }
                        
                        // Send feedback
                        socketConnection.sendInteger(isOk ? 1 : 0);
                        // Any other field type, or a missing connection or stream, leaves isOk
                        // false, so only 0 is sent.
                        if (isOk == true) {
                            socketConnection.sendString(field);
                            socketConnection.sendInteger(headerIndex);
                        }
                        
                        break;
                    }
                    // The file index is read and ignored.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_GETBODY: {
                        // Retrieve index file
                        socketConnection.recvInteger();
                        // Retrieve number of bytes to read, -1 for all
                        int remainingSize = socketConnection.recvInteger();
                        // Zero or a negative size is turned into -1, which means read until the
                        // end of the stream.
                        if (remainingSize <= 0)
                            remainingSize = -1;
                        
                        // Read the file
                        boolean streaming = false;
                        try {
                            if (connection != null) {
                                InputStream inputStream = connection.getInputStream();
                                // Data is passed on in chunks of at most the buffer size rather
                                // than gathered whole.
                                byte[] buf = new byte[1048576];

                                // Read the first part of the file, no more than asked
                                int nbrRead = inputStream.read(buf, 0, remainingSize == -1 ? buf.length : Math.min(buf.length, remainingSize));

                                // Send feedback
                                socketConnection.sendInteger(1);
                                streaming = true;
                                
                                // send file content
                                while ((remainingSize == -1 || remainingSize > 0) && nbrRead > 0) {
                                    // send bytes
                                    socketConnection.streamBytes(buf, nbrRead);

                                    if (remainingSize != -1) {
                                        // A read may return fewer bytes than asked; the loop ends
                                        // when the count reaches zero or a read returns 0 or -1.
                                        remainingSize -= nbrRead;
                                        if (remainingSize <= 0)
                                            break;
                                    }

                                    // Read next buffer
                                    nbrRead = inputStream.read(buf, 0, remainingSize == -1 ? buf.length : Math.min(buf.length, remainingSize));
                                }
                                // The null call marks the end of the streamed data, including an
                                // empty body where nothing was sent.
                                socketConnection.streamBytes(null);
                            }
                        }
                        catch (Exception read_ex) {
                            // Send feedback, or end the bytes already sent
                            if (streaming)
                                socketConnection.streamBytes(null);
                            else
                                socketConnection.sendInteger(0);
                            read_ex.printStackTrace();
                        }
                        
                        break;
                    }
                    // The acknowledgement is sent before the loop ends, then the request's socket
                    // is closed by run.
                    case ENOVWebSocketCommunicationID.EWSC_HTTPDRIVER_CLOSECONNECTION: {
                        // Send feedback
                        socketConnection.sendInteger(1);
                        exit = true;
                        break;
                    }
                    default: {
                        // Unknown commands are printed and the loop waits for the next one.
                        System.out.println("?? " + receivedCommand);
                        break;
                    }
                }
            }
            catch (ENOVWebSocketException ex) {
                // the client is gone
                exit = true;
            }
        }
        // Disconnected after the loop, whether the client closed normally or the socket failed.
        if (connection != null)
            connection.disconnect();
    }
}
