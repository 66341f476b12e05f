/*
 * Launches and supervises a native viewer child process that renders into an AWT canvas or a
 * supplied window handle. The constructors store their inputs and call init, which works out the
 * install root folder and useFlag, parses the XML property string (given inline or fetched from a
 * URI), pulls settings out of it, writes it back as text and initializes the JNI wrapper; init
 * sets initializationDone only when every step succeeds. start needs that flag: it starts the
 * socket server thread and then create, which either reattaches to a process registered under the
 * viewer ID or prepares folders, licensing, command line and environment and runs the executable.
 * Later commands each open a short-lived socket connection to processSocketPort, which stays -1
 * until setProcessSocketPort or initJAWT records it. stop halts and joins the helper threads.
 */
package com.lanvebex.enovwebviewer;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Final, so the two protected constructors can only be called from inside this package, since no
 * subclass can exist.
 */
public final class ENOVWebBaseViewer {
    
    /**
     * Constructor.
     * @param rootFolder ENOVIA Live Client RootFolder
     * @param settings   ENOVIA Live Client User Settings Path (can be null)
     * @param license    ENOVIA Live Client License (can be null)
     * @param serviceDll value passed to the V5 process as "-custom" argument
     * @param handle     AWT-Handle for parenting Co-Process
     */
    public ENOVWebBaseViewer(String rootFolder, String settings, String license, String serviceDll, long handle) {
        // With this constructor rootFolder is usually given, so init skips folder discovery and
        // authenticator setup, and propENOVIAWebProperties stays null, so the XML block is skipped
        // and init goes straight to JNI setup; browserUri stays null.
        appletHandle = handle;
        propENOVIAWebLicense = license;
        propENOVIAWebSettingsPath = settings;
        this.rootFolder = rootFolder;
        // Value 3 makes create run the command without a custom environment, so the child inherits
        // this JVM's environment and the bare executable name is used.
        useFlag = 3; // No Deployment
        custom = serviceDll;
        // A failed init is only logged; the object still exists with initializationDone false, so
        // a later start does nothing.
        if(!init()) {
            System.err.println("ENOVWebBaseViewer : Error while initializing !");
        }
    }
    
    /**
     * Constructor.
     * @param url URL where the applet's codebase is located.
     * @param properties contains properties as a XML string or an url 
     * @param canvas canvas the viewer is attached to
     */
    protected ENOVWebBaseViewer(URL url, String properties, Canvas canvas) 
    {
        // The canvas is used later for finding the parent Frame and for the JAWT handle lookup.
        attachedCanvas = canvas;
        propENOVIAWebProperties = properties;
        try {
            // browserUri is the base against which relative property, version, archive and server
            // URIs are resolved; on a syntax error the constructor returns before init, so
            // initializationDone stays false.
            browserUri = new URI(url.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        if(!init()) {
            System.err.println("Error while initializing !");
        }
    }

    /**
     * Constructor.
     * @param url URL where the applet's codebase is located.
     * @param properties contains properties as a XML string or an url 
     * @param canvas canvas the viewer is attached to
     * @param tmpProperties overriding properties
     */
    protected ENOVWebBaseViewer(URL url, String properties, Canvas canvas, HashMap tmpProperties) 
    {
        attachedCanvas = canvas;
        propENOVIAWebProperties = properties;
        // The map is read only through string casts of the keys InstallFolder, TemporaryFolder and
        // SettingsFolder; a non-String value there would throw ClassCastException.
        mapOverridenProperties = tmpProperties;
        try {
            browserUri = new URI(url.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        if(!init()) {
            System.err.println("Error while initializing !");
        }
    }
    
    /**
     * Initialization. 
     * @return <b>true</b> if success, <b>false</b> otherwise
     */
    private boolean init()
    {
        // Folder discovery runs only when no root folder was supplied; an explicit root folder
        // keeps the caller's useFlag.
        if(rootFolder == null) {
            // Devel Mode
            rootFolder = System.getProperty("RootFolder");
            // Without the RootFolder system property useFlag is forced to 0 and the root comes
            // from the InstallFolder override or a 3DS/ENOVIA folder, e.g. user.home /home/a gives
            // /home/a/3DS/ENOVIA.
            if (rootFolder == null) {
                useFlag = 0;
                // Deployment mode
                if (mapOverridenProperties != null)
                    rootFolder = (String)mapOverridenProperties.get("InstallFolder");
                // If not overriden
                if (rootFolder == null || rootFolder.length() == 0) {
                    // Temporary installation directory ..
                    if (ENOVWebAppletTools.isWindows() && "6.0".equals(System.getProperty("os.version")))
                    	rootFolder = System.getProperty("java.io.tmpdir")+"3DS"+File.separator+"ENOVIA";
                    else
                    	rootFolder = System.getProperty("user.home")+File.separator+"3DS"+File.separator+"ENOVIA";
                }
            }
            else {
                // When RootFolder is set, UseFlag is mandatory; a non-numeric value makes
                // Integer.parseInt throw NumberFormatException out of the constructor.
                String use = System.getProperty("UseFlag");
                if(use == null || use.length() == 0) {
                    System.out.println("Error : UseFlag must be set for test purpose");
                    // Each fatal failure exits the JVM with its own status code, which tells the
                    // cases apart in logs.
                    Runtime.getRuntime().exit(100);
                    return false;
                }
                useFlag = Integer.parseInt(use);
                // The authenticator depends on useFlag; an unsupported value, including 0, ends
                // the JVM with status 101.
                if( !setAuthenticator() ) {
					System.out.println("Error : no Authenticator");
					Runtime.getRuntime().exit(101);
                    return false;
                }
            }
        }
        
        // A value starting with '<' is treated as inline XML; anything else is treated as a URI,
        // fetched relative to browserUri, and its content replaces the field.
        if(propENOVIAWebProperties != null) {
            // test if ENOVIAWebPropeties is an url
            if(!propENOVIAWebProperties.startsWith("<")) {
                URI propUri = null;
                try {
                    propUri = new URI(propENOVIAWebProperties);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return false;
                }
                propENOVIAWebProperties = ENOVWebAppletTools.getFileStringContent(propUri, browserUri);
                // With useFlag 0 an unreadable URL only makes init return false; with any other
                // value the JVM exits with 103.
                if(propENOVIAWebProperties == null || propENOVIAWebProperties.length() == 0) {
                    System.out.println("Error : ENOVIAWebProperties references an unreadable url");
                    if(useFlag != 0)
                        Runtime.getRuntime().exit(103);
                    return false;
                }
            }
            
            // Get a DOM Document
            Element propDocElement = null;
            try {
                // Builds the document
                ByteArrayInputStream propIs = new ByteArrayInputStream(propENOVIAWebProperties.getBytes());
                // Only when no factory is configured, the three candidate classes are tried in
                // order and the first one that loads is set as a JVM-wide system property, which
                // also affects every later DocumentBuilderFactory.newInstance in this JVM.
                if(System.getProperty("javax.xml.parsers.DocumentBuilderFactory") == null) {
                    // Tries to load common implementations of xerces DocumentBuilderFactory ..
                    String []propClassNameTab = {   "org.apache.crimson.jaxp.DocumentBuilderFactoryImpl",
                                                    "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
                                                    "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" }; 
                    for(int iPos=0;iPos<propClassNameTab.length;iPos++) {
                        try {
                            Class.forName(propClassNameTab[iPos]);
                            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", propClassNameTab[iPos]);
                            break;
                        }
                        catch (ClassNotFoundException ex) {
                            // Try next !
                        }
                    }                
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
                // Do not resolve external entities
                try {
                    // External general and parameter entities are switched off; implementations
                    // that reject either feature throw, the error is ignored, and parsing proceeds
                    // with their defaults.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception | AbstractMethodError ex) {
                    // Feature not supported by this implementation
                }
                // Now at least fix the property . 
                if(System.getProperty("javax.xml.parsers.DocumentBuilderFactory") == null)
                    System.setProperty("javax.xml.parsers.DocumentBuilderFactory", factory.getClass().getName());
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document       = builder.parse( propIs );       
                // The root element is the scope for every getENOVIAWebProperty and
                // setENOVIAWebProperty call below.
                propDocElement          = document.getDocumentElement();
            } catch (Exception e) {
                // Any parse failure prints the raw text and, unless useFlag is 0, exits with 104.
                System.out.println("Error : Unable to parse XML ENOVIAWebProperties");
                System.out.println(propENOVIAWebProperties);
                if(useFlag != 0)
                    Runtime.getRuntime().exit(104);
                return false;
            }
            
            // Version
            propENOVIAWebVersion = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebVersion", propDocElement);
            // A version not starting with a digit is taken as a URI whose fetched content is the
            // version; e.g. "19" is used as is, while "ver.txt" is resolved against browserUri and
            // read.
            if(propENOVIAWebVersion != null && !Character.isDigit(propENOVIAWebVersion.charAt(0))) {
                URI versionUri = null;
                try {
                    versionUri = new URI(propENOVIAWebVersion);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return false;
                }
                propENOVIAWebVersion = ENOVWebAppletTools.getFileStringContent(versionUri, browserUri);
            }
            // A missing version is fatal only for useFlag 0, where it becomes part of the root
            // folder path.
            if((propENOVIAWebVersion == null || propENOVIAWebVersion.length() == 0) && useFlag == 0) {
                System.out.println("Error : ENOVIAWebVersion is not correctly set");
                return false;
            }
            
            // Add Version only for deployment mode
            if(useFlag == 0) {
                // For useFlag 0 the version becomes a subfolder of the root; isInsideFolder
                // rejects values that leave the base, e.g. ".." canonicalizes to the parent and
                // fails. The OS suffix from getOSintern is then appended without a separator.
                String baseFolder = rootFolder;
                rootFolder += (File.separator+propENOVIAWebVersion);
                if(!isInsideFolder(baseFolder, rootFolder)) {
                    System.out.println("Error : ENOVIAWebVersion is not correctly set");
                    return false;
                }
                rootFolder += ENOVWebAppletTools.getOSintern();
            }
            
            // Server Archive
            String propES = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebServerArchive", propDocElement);
            // A non-empty archive value gets "jar/" appended before resolution, e.g. "dist/"
            // becomes "dist/jar/" relative to browserUri.
            if(propES != null && propES.length() > 0) {
                String propEA = propES + "jar/";
                try {
                    propENOVIAWebServerArchive = browserUri.resolve(propEA);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            
            // ViewerID to reconnect
            propENOVIAWebViewerID = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebViewerID", propDocElement);
            
            // Server URL
            String propSU = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebServerURL", propDocElement);
            if(propSU != null && propSU.length() > 0) {
                try {
                    // A relative server URL is made absolute and written back into the DOM, so the
                    // reserialized properties sent to the process carry the absolute form.
                    propENOVIAWebServerURL = browserUri.resolve(propSU);
                    ENOVWebAppletTools.setENOVIAWebProperty("ENOVIAWebServerURL", propENOVIAWebServerURL.toString(), propDocElement);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            
            // License
            propENOVIAWebLicense = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebLicense", propDocElement);
            if("Smarteam".equals(propENOVIAWebLicense))
                custom = "ENOVWebCustomSmarteam";
            else if ("VPMNT".equals(propENOVIAWebLicense))
                custom = "ENOVWebCustomVPMNT";
            
            // JS Frame Window
            propJSFrame = ENOVWebAppletTools.getENOVIAWebProperty("JSFrame", propDocElement);
            
            // Get text XML from the parsed tree
            try {
                // Same probing as for the parser: the first loadable transformer class becomes the
                // JVM-wide TransformerFactory property, and this only happens when none is set.
                if(System.getProperty("javax.xml.transform.TransformerFactory") == null) {
                    // Tries to load common implementations of xml transformer factory ..
                    String []propClassNameTab = { "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                                                  "org.apache.xalan.processor.TransformerFactoryImpl"}; 
                    for(int iPos=0;iPos<propClassNameTab.length;iPos++) {
                        try {
                            Class.forName(propClassNameTab[iPos]);
                            System.setProperty("javax.xml.transform.TransformerFactory", propClassNameTab[iPos]);
                            break;
                        }
                        catch (ClassNotFoundException ex) {
                            // Try next !
                        }
                    }                        	
                }
        		// The edited DOM is serialized back with indentation into propENOVIAWebProperties,
        		// which create sends on reattach; if transformation fails, the field keeps the
        		// earlier text without the server URL rewrite, and init continues.
        		Transformer transformer = 
        			TransformerFactory.newInstance().newTransformer();
        		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        		StringWriter out = new StringWriter();
        		transformer.transform(new DOMSource(propDocElement),	new StreamResult(out));
        		propENOVIAWebProperties = out.toString();
        	} catch (TransformerConfigurationException e) {
        		e.printStackTrace();
        	} catch (TransformerFactoryConfigurationError e) {
        		e.printStackTrace();
        	} catch (TransformerException e) {
        		e.printStackTrace();
        	}
        }
        
        // Init JNI (even if it may has been done)
        jniWrapper = new ENOVWebJniNativeWrapper(useFlag);
        // JNI failure exits with 105 unless useFlag is 0; on Windows with a canvas a message box
        // is shown, parented to getFrame, which may be null.
        if(!jniWrapper.initJni(rootFolder)) {
            System.out.println("Error : Unable to initialize JNI");
            if(useFlag != 0)
                Runtime.getRuntime().exit(105);
            
            // Windows only - the VC redistributable may be missing.
            if(ENOVWebAppletTools.isWindows() && attachedCanvas != null)
                new ENOVWebMessageBox(getFrame(), "Java Error", "The Visual 2005 C++ redistributable may\nhave not been correctly installed on\nthis machine.\nPlease contact your administrator." );
            return false;
        }
        
        // Reached only when every earlier step succeeded; start checks this flag.
        initializationDone = true;
        return true;
    }
    
    /**
     * Checks that a path is located below a base folder.
     * @param base base folder
     * @param path path to check
     * @return <b>true</b> if <code>path</code> is below <code>base</code>
     */
    static boolean isInsideFolder(String base, String path)
    {
        // Canonical paths resolve ".." and links before comparing. The trailing separator keeps a
        // sibling such as /base2 from matching /base, and the length check rejects the base
        // itself. For example, /r/v1 under /r gives true and /r/../x gives false. Any IOException
        // gives false.
        try {
            String basePath = new File(base).getCanonicalPath();
            String childPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix) && childPath.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks for the first <code>Frame</code> parent of <code>canvas</code>
     * @return The first Frame parent of <code>canvas</code>
     */
    Frame getFrame() 
    {
        // Walks up the component parents from the canvas and returns the first Frame; returns null
        // when there is no canvas or no Frame ancestor.
        Frame frame = null;
        Component tmp = attachedCanvas;
        while (tmp != null) {
            if (tmp instanceof Frame) {
                frame = (Frame) tmp;
                break;
            }
            tmp = tmp.getParent();
        }
        return frame;
    }
    
    /**
     * Starts the applet.
     */
    public void start() 
    {
        // start works only after a successful init; otherwise it logs and returns.
        if(!initializationDone) {
            System.out.println("Initialization not correctly done. Start is not available !");
            return;
        }
        
        // start the Server Thread
        if(serverThread == null) {
            // The server thread is created only once per start/stop cycle, because stop sets it
            // back to null.
            serverThread = new ENOVWebSocketServer();
            // initialize gets the preferred port and returns the port actually bound, or a
            // negative value on failure; that port is passed to the child as -port and in the
            // attach message.
            serverThreadPort = serverThread.initialize(this, 5129); // preferred port 5129
            if(serverThreadPort < 0) {
                System.out.println("Error : Unable to initialize SocketServer");
                if(useFlag != 0)
                    Runtime.getRuntime().exit(109);
                return;
            }
            serverThread.start();
        }

        // On failure the loading box is force-hidden, and the JVM exits with 110 unless useFlag is
        // 0.
        if(!create()) {
            ENOVWebLoadingBox.forceHide();
            System.out.println("Error : Creation failed !");
            if(useFlag != 0)
                Runtime.getRuntime().exit(110);
        }
    }
    
    /**
     * Waits the V5 process to start.
     */
    public void waitForV5Start()
    {
    	// Polls every two seconds with no timeout until a port is recorded; processSocketPort is
    	// volatile, so a write from another thread is seen here. An interrupt ends the wait early
    	// through the catch.
    	try {
            while(processSocketPort < 0)
                Thread.sleep(2000);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Exits the Process from the SocketConnection.
     * @return TRUE if successfully sent
     */
    public boolean exitProcess()
    {
        // Delegates to sendMessageToProcess, so if no port was ever recorded the process is
        // destroyed instead of being sent the command.
        return sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_EXIT);
    }

    /**
     * Detachs the Process from the SocketConnection.
     * @return TRUE if successfully sent
     */
    public boolean detachProcess()
    {
        return sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_DETACHVIEWER);
    }

    /**
     * Returns the Process.
     * @return Process
     */
    public Process getV5Process()
    {
        return v5process;
    }

    /**
     * Stops all threads used .
     */
    public void stop() 
    {
        // A process that never reported its port is destroyed, because without a port it cannot be
        // asked to exit.
        if(v5process != null && processSocketPort < 0) {
            System.out.println("Warning : V5 process is killed before its return");
            v5process.destroy();
        }
        // Each helper thread is halted, joined and set to null in turn: server, watchdog, output
        // and error. After this, start and create can build fresh ones.
        if(serverThread != null) {
            serverThread.halt();
            try {
                serverThread.join();
            } catch (Exception e) {
                System.out.println("Unable to stop ServerThread");
                e.printStackTrace();
            }
            serverThread = null;
        }
        if(safeThread != null) {
            safeThread.halt();
            try {
                safeThread.join();
            } catch (Exception e) {
                System.out.println("Unable to stop SafeThread");
                e.printStackTrace();
            }
            safeThread = null;
        }
        if(outputStreamThread != null) {
            outputStreamThread.halt();
            try {
                outputStreamThread.join();
            } catch (Exception e) {
                System.out.println("Unable to stop outputStreamThread");
                e.printStackTrace();
            }
            outputStreamThread = null;
        }
        if(errorStreamThread != null) {
            errorStreamThread.halt();
            try {
                errorStreamThread.join();
            } catch (Exception e) {
                System.out.println("Unable to stop errorStreamThread");
                e.printStackTrace();
            }
            errorStreamThread = null;
        }
    }

    /**
     * Sends a script to the process.
     * @return 1
     */
    public int execute(String code) 
    {
        // Each call opens its own connection and sends the command id, then the script, then waits
        // for one integer acknowledgement. Socket errors are swallowed, so the result is 1 whether
        // or not the script was delivered.
        System.out.println("Start Scripting...");
        try {
            ENOVWebSocketConnection scriptLink = new ENOVWebSocketConnection();
            scriptLink.connect(processSocketPort);
            scriptLink.sendInteger(ENOVWebSocketCommunicationID.EWSC_DO);
            scriptLink.sendString(code ); // script
            scriptLink.recvInteger(); // acknowledgement
        } catch (ENOVWebSocketException e) {
            // Do nothing ..
        }		
        return 1;
    }

    /**
     * Registers a Listener for server incoming requests.
     * @param itf listener
     */
    public void setRequestListener(ENOVWebSocketRequestListenerItf itf)
    {
        customRequestListener = itf;
    }
    
    /**
     * Returns the Listener for server incoming requests.
     */
    public ENOVWebSocketRequestListenerItf getRequestListener()
    {
        return customRequestListener;
    }

    /**
     * Registers a Listener for V5 Crash.
     * @param itf listener
     */
    public void setCrashListener(ENOVWebCrashListenerItf itf)
    {
        // The listener is also handed to a watchdog that is already running; create passes it to
        // any new one.
        customCrashListener = itf;
        if(safeThread != null)
            safeThread.setCrashListener(customCrashListener);
    }
    
    /**
     * Send a message to the Process
     * @param type message
     * @return true if process is reachable
     */
    boolean sendMessageToProcess(int type)
    {
        // With a known port, one connection sends the type and waits for the acknowledgement, then
        // the method sleeps one second whatever the outcome; it returns false only on a socket
        // error. With no port, the process is destroyed and the method still returns true.
        boolean result = true;
        if(processSocketPort >= 0) {
            try {
                ENOVWebSocketConnection detach = new ENOVWebSocketConnection();
                detach.connect(processSocketPort);
                detach.sendInteger(type);
                detach.recvInteger(); // acknowledgement
            } catch (ENOVWebSocketException e) {
                result = false;
                System.out.println("Warning : Applet could not contact V5 process to detach viewer.");
            }
            try {
                Thread.sleep(1000); // give the process time to handle the message
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            System.out.println("Warning : V5 process is killed before its return");
            if(v5process != null)
                v5process.destroy();
        }
        return result;
    }

    /**
     * Gets the socket process.
     * @return processSocketPort
     */
    public int getProcessSocketPort()
    {
        return processSocketPort;
    }

	/**
	 * Sets the socket process.
	 * @param processSocketPort
	 */
	void setProcessSocketPort(int processSocketPort)
    {
		// When a viewer ID is set, the port and process are registered in the JNI wrapper under
		// that ID, which lets a later create with the same ID reattach instead of starting a new
		// process.
		this.processSocketPort = processSocketPort;
	    if (propENOVIAWebViewerID != null && propENOVIAWebViewerID.length() > 0)
	    {
		    jniWrapper.setPortAndProcessForID(propENOVIAWebViewerID,
	                                          processSocketPort,
	                                          v5process);
		}
	}

	/**
	 * Creation method.
	 * @return TRUE (if all is ok)
	 */
	private boolean create() 
	{
        // Shows the loading box first; the failure paths below hide it again before returning
        // false.
        ENOVWebLoadingBox.show();
        // check if already loaded
	    if (propENOVIAWebViewerID != null && propENOVIAWebViewerID.length() > 0)
	    {
	        // The port and process registered by setProcessSocketPort under this ID decide between
	        // reattaching and a fresh launch; both must be present to reattach.
	        int port = jniWrapper.getPortFromID(propENOVIAWebViewerID);
	        Process process = jniWrapper.getProcessFromID(propENOVIAWebViewerID);
	        if (port < 0 || process == null)
	        {
	            System.out.println("Info : V5 process starts for the first time");
	        }
	        else
	        {
			    // The stored port is adopted at once, so later messages go to the existing
			    // process.
			    processSocketPort = port;
			    // The window handle is taken from JAWT only when none was supplied; the handle
			    // constructor provides one.
			    if (appletHandle < 0)
			        appletHandle = jniWrapper.initJAWT(attachedCanvas, port, true);
			    try
			    {
			        // Attach sequence: command id, server port, window handle and the serialized
			        // properties, then an acknowledgement, then the command id sent once more. A
			        // socket error at any step falls through to a fresh launch.
			        ENOVWebSocketConnection connection = new ENOVWebSocketConnection();
			        connection.connect(port);
			        connection.sendInteger(ENOVWebSocketCommunicationID.EWSC_ATTACHVIEWER);
			        connection.sendInteger(serverThreadPort);
			        connection.sendLong(appletHandle);
			        connection.sendString(propENOVIAWebProperties);
			        connection.recvInteger(); // acknowledgement
			        connection.sendInteger(ENOVWebSocketCommunicationID.EWSC_ATTACHVIEWER);
			        // The watchdog watches the process found in the registry; when one is already
			        // running it only gets the current crash listener.
			        if(safeThread == null) {
			            safeThread = new ENOVWebAppletSafeThread(process, useFlag);
			            safeThread.setCrashListener(customCrashListener);
			            safeThread.start();
			        }
			        else
			        {
			            safeThread.setCrashListener(customCrashListener);
			            System.out.println("There's already a SafeThread instance running !!"); 
			        }
			        ENOVWebLoadingBox.hide();
			        return true;
			    }
			    catch (ENOVWebSocketException e)
			    {
			        System.out.println("Warning : Applet could not contact V5 process to attach viewer, starting new V5 process."); 
			    }
	        }
        }
	    
	    // Temporary folder
		String propCATTemp = null;
        // The temporary folder is the TemporaryFolder override or rootFolder/code/temp, and it is
        // created if missing.
        if (mapOverridenProperties != null)
        	propCATTemp = (String)mapOverridenProperties.get("TemporaryFolder");
		// If not overriden, create tmp folder
		if (propCATTemp == null)
			propCATTemp = rootFolder+File.separator+"code"+File.separator+"temp";
        File propCATTempFile = new File(propCATTemp);
        if(!propCATTempFile.isDirectory() && !propCATTempFile.mkdirs()) {
            System.out.println("Error : Unable to create folder "+propCATTemp);
            ENOVWebLoadingBox.hide();
            return false;
        }
        // Install the licensing jar if needed
		if( ((propENOVIAWebLicense != null && !propENOVIAWebLicense.equalsIgnoreCase("InternalDS.prd") && propENOVIAWebServerURL == null) || useFlag == 4 || useFlag == 5 || (propENOVIAWebLicense == null && useFlag == 0)) && !new ENOVWebJarLoader(this).loadJar("ENOVIAWebLicensing") )
		{
		    System.out.println("Error : Unable to install ENOVIAWebLicensing.jar");
            ENOVWebLoadingBox.hide();
			return false;
		}
        // Or get the licence tags from the licence server
		if( propENOVIAWebLicense != null && !propENOVIAWebLicense.equalsIgnoreCase("InternalDS.prd") && propENOVIAWebServerURL != null && !new ENOVWebLicensing(rootFolder, propENOVIAWebServerURL.toString()).request() )
		{
		    System.out.println("Error : Unable to get the licence tags from "+propENOVIAWebServerURL);
            ENOVWebLoadingBox.hide();
			return false;
		}
		
		// Set Arguments
        HashMap envVar = jniWrapper.getEnvironment();
        
        // Debugger
        String [] cmd = null;
        // A non-empty debug console variable replaces the whole command line with that one entry,
        // so no -port or -custom arguments are passed.
        String debugConsole = (String) envVar.get("ENOVIAWebDebugConsoleProcess");
        if(debugConsole != null && debugConsole.length() != 0) {
            cmd           = new String[1];
            cmd[0]        = debugConsole;
        }
        else
        {
	        System.out.println("useFlag : "+useFlag);
	        // useFlag 0, 4 and 5 run the executable from rootFolder/code/bin and load the base jar
	        // when it is missing there; other values run the bare name, which the system resolves.
	        if(useFlag != 0 && useFlag != 4 && useFlag != 5) {
	            cmd           = new String[5];
	            cmd[0]        = "ENOVWeb3D"+ENOVWebAppletTools.getExeExtension();
	            cmd[1]        = "-port";
	            cmd[2]        = ""+serverThreadPort;
	            cmd[3]        = "-custom";
	            cmd[4]        = custom;
	        }
	        else {
	            String propCATBin = rootFolder+ File.separator+"code"+File.separator+"bin";
	            File propCATBinFile = new File(propCATBin);
	            if(!propCATBinFile.isDirectory() && !propCATBinFile.mkdirs()) {
	                System.out.println("Error : Unable to create folder "+propCATBin);
	                ENOVWebLoadingBox.hide();
	                return false;
	            }
	            String pathExe = propCATBin+File.separator+"ENOVWeb3D"+ENOVWebAppletTools.getExeExtension();
	            if( !(new File(pathExe)).isFile() && !new ENOVWebJarLoader(this).loadJar("ENOVIAWebBase") ) {
	                System.out.println("Error : Unable to install ENOVIAWebBase.jar");
	                ENOVWebLoadingBox.hide();
	                return false;
	            }
	            cmd           = new String[5];
	            cmd[0]        = pathExe;
	            cmd[1]        = "-port";
	            cmd[2]        = ""+serverThreadPort;
	            cmd[3]        = "-custom";
	            cmd[4]        = custom;
	        }
        }
		
		// Set the environment of the V5 process
		if( useFlag == 4 || useFlag == 5 || useFlag == 0) {
			// Cleanup
			envVar.remove("CATICPath");
			envVar.remove("CATDictionaryPath");
			envVar.remove("CATInstallPath");
			envVar.remove("CATDefaultEnvironment");
			envVar.remove("CATEnvName");
            envVar.remove("ENOVIAWebLicense");
			envVar.remove("CATTemp");
			if( useFlag == 4 || useFlag == 5 ) {
				envVar.remove("Path");
				envVar.remove("LD_LIBRARY_PATH");
	            envVar.remove("SHLIB_PATH");
	            envVar.remove("LIBPATH");
	            envVar.remove("LD_LIBRARYN32_PATH");
		    }
			// Each entry is prepended to any value still present. For example, an inherited
			// LD_LIBRARY_PATH of /usr/lib under useFlag 0 becomes rootFolder/code/bin, then the
			// path separator, then /usr/lib.
			HashMap params = new HashMap();
            String lst;
		    String propCATBin = rootFolder+File.separator+"code"+File.separator+"bin";
		    params.put( "LD_LIBRARY_PATH", propCATBin );
		    params.put( "SHLIB_PATH",      propCATBin );
		    params.put( "LIBPATH",         propCATBin );
		    params.put( "LD_LIBRARYN32_PATH", propCATBin );
		    params.put( "CATDictionaryPath", rootFolder+File.separator+"code"+File.separator+"dictionary" );
		    params.put( "CATFontPath",       rootFolder+File.separator+"resources"+File.separator+"fonts" );
            // Six graphic resource folders are joined with the platform path separator into one
            // search path.
            lst = rootFolder+File.separator+"resources"+File.separator+"graphic"+File.pathSeparator;
            lst += rootFolder+File.separator+"resources"+File.separator+"graphic"+File.separator+"icons"+File.pathSeparator;
            lst += rootFolder+File.separator+"resources"+File.separator+"graphic"+File.separator+"figures"+File.pathSeparator;
            lst += rootFolder+File.separator+"resources"+File.separator+"graphic"+File.separator+"splashscreens"+File.pathSeparator;
            lst += rootFolder+File.separator+"resources"+File.separator+"graphic"+File.separator+"symbols"+File.pathSeparator;
            lst += rootFolder+File.separator+"resources"+File.separator+"graphic"+File.separator+"textures";
            params.put( "CATGraphicPath",    lst );
		    params.put( "CATMsgCatalogPath", rootFolder+File.separator+"resources"+File.separator+"msgcatalog" );
            // The settings folder is the constructor argument, else the SettingsFolder override,
            // else rootFolder/CATSettings; it is created if missing.
            if(propENOVIAWebSettingsPath == null) {
                if (mapOverridenProperties != null)
                    propENOVIAWebSettingsPath = (String)mapOverridenProperties.get("SettingsFolder");
                // If not overriden
                if (propENOVIAWebSettingsPath == null)
                    propENOVIAWebSettingsPath = rootFolder+File.separator+"CATSettings";
            }
            File propCATSettingsFile = new File(propENOVIAWebSettingsPath);
            if(!propCATSettingsFile.isDirectory() && !propCATSettingsFile.mkdirs()) {
                System.out.println("Error : Unable to create folder "+propENOVIAWebSettingsPath);
                ENOVWebLoadingBox.hide();
                return false;
            }
            params.put( "CATUserSettingPath", propENOVIAWebSettingsPath);
            
        	if(propENOVIAWebLicense != null && propENOVIAWebLicense.length() > 0)
        		params.put( "ENOVIAWebLicense", propENOVIAWebLicense);

            params.put( "CATTemp", propCATTemp);
        	
        	// CATICPath is set only when the license is neither of the two literals that choose an
        	// alternate custom value.
        	if(!"Smarteam".equals(propENOVIAWebLicense) && !"VPMNT".equals(propENOVIAWebLicense) ) {
                params.put( "CATICPath", rootFolder+File.separator+"code"+File.separator+"productIC");
        	}
            // Prepend the values to existing environment entries
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry d = (Map.Entry) iterator.next();
                String key = (String) d.getKey();
                String val = (String) d.getValue();
                String tmp = (String) envVar.get(key);
                if( tmp != null && tmp.length() > 0 ) 
                    envVar.put( key, val+File.pathSeparator+tmp );
                else
                    envVar.put( key, val );
            }
		}
		
		// Redirect V5 output to the ODT log
		if( useFlag == 1 || 
                useFlag == 2 || 
                useFlag == 4 || 
                useFlag == 5) {
			// For useFlag 1, 2, 4 and 5 the output file name is built from three environment
			// values; a missing one shows up as the text "null" through string concatenation.
			String pathOut     = (String) envVar.get( "ADL_ODT_OUT" );
			String pathDEBUG   = (String) envVar.get( "ODT_LOG_NAME" );
			String pathSLASH   = (String) envVar.get( "ADL_ODT_SLASH" );
			envVar.remove( "CNEXTOUTPUT" );
			envVar.put( "CNEXTOUTPUT", pathOut+pathSLASH+pathDEBUG+".WVProcessV5" );
		}
		
		// start with parameters
		FileOutputStream fout = null;
		try {
            System.out.print("Running : ");
            for(int iPos=0;iPos<cmd.length;iPos++)
                System.out.print(" "+cmd[iPos]);
            System.out.println("");
            
			// useFlag 3 runs with the inherited environment; every other value passes the map
			// flattened to key=value strings.
			if(useFlag == 3)
				v5process = Runtime.getRuntime().exec(cmd);
			else {
			    String []envp = new String[envVar.size()];
                Iterator iterator = envVar.entrySet().iterator();
                int pos = 0;
                while(iterator.hasNext()) {
                    Map.Entry d = (Map.Entry) iterator.next(); 
                    String key  = (String)d.getKey();
                    String val  = (String)d.getValue();
                    envp[pos]   = key+"="+val;
                    pos++;
                }
				
				// Non-Windows only ..
				if(!ENOVWebAppletTools.isWindows()) {
					String outputFile = (String)envVar.get("CNEXTOUTPUT");
					if (outputFile != null && !outputFile.equalsIgnoreCase("console")) {
						fout = new FileOutputStream(outputFile);
					}
				}
				v5process = Runtime.getRuntime().exec(cmd, envp);
				System.out.println("Process started");
			}
            // Both redirectors share the same stream; they drain the child's stdout and stderr so
            // a full pipe does not block the child.
            outputStreamThread = new ENOVWebStreamRedirector(v5process.getInputStream(),fout,"EWV OUTPUT Redirector");
            errorStreamThread  = new ENOVWebStreamRedirector(v5process.getErrorStream(),fout,"EWV ERROR Redirector");
            outputStreamThread.start();
            errorStreamThread.start();
            // A watchdog is started only if none exists; otherwise the running one is kept.
            if(safeThread == null) {
                safeThread = new ENOVWebAppletSafeThread(v5process, useFlag);
                safeThread.setCrashListener(customCrashListener);
                safeThread.start();
            }
            else
                System.out.println("There's already a SafeThread instance running !!"); 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(fout != null)
					fout.close();
			} catch (IOException f) {
				f.printStackTrace();
			}
			return false;
		}
		
        ENOVWebLoadingBox.hide();
        return true;
	}
	
	/**
	 * JAWT Init.
	 * @param processSocketPort 
	 */
	void initJAWT(int processSocketPort) 
	{
	    // Records the port; the reconnect flag passed to JAWT is true only when a viewer ID is
	    // set, and the handle is fetched only while it is still -1.
	    this.processSocketPort = processSocketPort;
	    boolean bReconnectExe = false;
	    if (propENOVIAWebViewerID != null && propENOVIAWebViewerID.length() > 0)
	    {
	        bReconnectExe = true;
	    }
	    if (appletHandle < 0)
	        appletHandle = jniWrapper.initJAWT(attachedCanvas, processSocketPort, bReconnectExe);
	}
	
	/**
     * Sets the default Authenticator according to useFlag.
     * <li>1, 3, 4 : a sun authenticator is created via reflexivity.
     * <li>2, 5    : a PasswordAuthenticator is used.
     * @return false in case of error
     */
    private boolean setAuthenticator() 
    {
        // Flags 1, 3 and 4 install an authenticator class loaded by reflection, using a different
        // class name on IRIX; flags 2 and 5 install the nested PasswordAuthenticator; any other
        // value logs and returns false.
        boolean result = false;
        switch (useFlag) {
            case 1:
            case 3:
            case 4:
                // Looks for a sun.plugin unjared-module !
                String className = "com.sun.deploy.security.DeployAuthenticator";
                try {
                    if (System.getProperty("os.name").toLowerCase().indexOf("irix") != -1 )
                        className = "sun.plugin.PluginAuthenticator";
                    Authenticator.setDefault((Authenticator)Class.forName(className).getConstructor().newInstance());
                    result     = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("Error : setAuthenticator - Unable to find class "+className);
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    System.out.println("Error : setAuthenticator - Unable to find constructor");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
            case 5:
                Authenticator.setDefault(new PasswordAuthenticator(this));
                result     = true;
                break;
            default:
                System.out.println("Error : setAuthenticator - Unexpected useFlag "+useFlag);
        }
        return result;
    }
	
    /**
     * Set only at the end of a successful init; start checks it.
     */
    private boolean initializationDone = false;

    private ENOVWebAppletSafeThread safeThread;
    private ENOVWebSocketServer serverThread;
    /**
     * Port returned by the socket server; passed to the child as -port and in the attach message.
     */
    private int serverThreadPort;
    private String propENOVIAWebSettingsPath;
    private ENOVWebStreamRedirector outputStreamThread;
    private ENOVWebStreamRedirector errorStreamThread;
    Canvas attachedCanvas;
    /**
     * Default -custom argument; init may replace it depending on the license value.
     */
    private String custom = "ENOVWebCustom3dcom";
    private ENOVWebSocketRequestListenerItf customRequestListener = null;
    private ENOVWebCrashListenerItf        customCrashListener    = null;
    
    /**
     * -1 means no window handle yet; create and initJAWT fetch one from JAWT only in that state.
     */
    long appletHandle = -1;
	/**
	 * Chooses exit-on-error behaviour, authenticator, licensing, executable path and environment
	 * handling throughout.
	 */
	int useFlag = 0;
	/**
	 * -1 until the child's port is recorded; volatile because waitForV5Start polls it while
	 * another thread writes it.
	 */
	volatile int processSocketPort = -1;
    Process v5process;
    
    // Parameters
    String propENOVIAWebProperties;
    String propENOVIAWebVersion;
    URI    propENOVIAWebServerURL;
    URI    propENOVIAWebServerArchive;
    String propENOVIAWebLicense;
    String propENOVIAWebViewerID;
    String propJSFrame;

    // Properties Overridden
    HashMap mapOverridenProperties;
    
    // Derived Parameters
    String rootFolder;
    
    // JNI Wrapper
    ENOVWebJniNativeWrapper jniWrapper;

    /**
     * Stays null for the handle constructor, whose init never reaches the code that resolves
     * against it.
     */
    URI browserUri = null;
    
    /**
     * Class for PasswordAuthenticator (Authenticator is abstract)
     * @see java.net.Authenticator
     */
    static class PasswordAuthenticator extends Authenticator 
    {
        private final ENOVWebBaseViewer owner;
        PasswordAuthenticator(ENOVWebBaseViewer aOwner) 
        {
            owner = aOwner;
        }

        protected PasswordAuthentication getPasswordAuthentication() 
        {
            return new PasswordAuthentication( "user", "password".toCharArray() );
        }
    }
}
