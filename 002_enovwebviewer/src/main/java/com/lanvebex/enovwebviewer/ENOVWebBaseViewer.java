/*
 * Starts an external native viewer process from Java and then drives it over local socket
 * connections. A constructor stores the settings and calls init, which finds the root folder,
 * parses the XML properties and loads the JNI wrapper. init must succeed before start does
 * anything. start opens a socket server and calls create, which either reattaches to a process
 * registered under a viewer ID or builds a command line and environment and spawns a new process
 * with output redirectors and a monitoring thread. processSocketPort stays -1 until
 * setProcessSocketPort, initJAWT or a reattach sets it. waitForV5Start polls that port, and
 * execute, exitProcess and detachProcess send integer commands to it.
 */
package com.lanvebex.enovwebviewer;

import java.awt.Canvas;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//------------------------------------------------------------------
/**
* Base class to start V5 viewer in java.
* <b>Role:</b>
* This class is the base class to start V5 viewer in java.
*
* <br> <br>
* Java Tutorial : <br>
* ENOVWebBaseViewer viewer = new ENOVWebBaseViewer(rootFolder, settingsPath, license, custom, appletHandle); <br>
* viewer.start();	// external process is started <br>
* <br>
* viewer.waitForV5Start(); <br>
* <br>
* (...)  do some work through execute <br> 
* <br>
* viewer.detachProcess();  <br>
* 
* <br><br>
* Generic Launching :<br>
* <br>
* Use flag can be set to start viewer in differents mode :
* <br>
* Useflag = 0; Interactif Web Java Applet started from a Html Page in Webtop or Unix <br>
* Useflag = 1; Local Java Application (AWV Mode) <br>
* Useflag = 2; Local Java Application (ADL Mode) <br>
* Useflag = 3; Interactif Web Java Application started from another java program<br>
* Useflag = 4; Interactif Web Java Applet started from a Html Page using version passed by OutOfBox installation<br>
* Useflag = 5; local Web AWV Mode: Applet run through a local html page using OOBO Base Version <br>
*
* <br> <br>
* Other parameters (system properties) :<br>
* <br>
* -DRootFolder, -DUseFlag
* <br>
 */
//------------------------------------------------------------------
public final class  ENOVWebBaseViewer
{
  /**
   * Native drawing handle; -1 means none yet, and create and initJAWT ask jniWrapper for one only
   * while it is negative.
   */
  long                  appletHandle = -1;
  /**
   * useFlag picks the launch mode (0 by default, 3 from the public constructor, otherwise read
   * from the UseFlag property); processSocketPort is the process's own socket port, -1 until it is
   * known.
   */
  int                   useFlag = 0, processSocketPort=-1;
  Process               v5process = null;
  /**
   * Created by init for every mode; create, setProcessSocketPort and initJAWT all depend on it.
   */
  ENOVWebJniNativeWrapper  jniWrapper = null;
  String                rootFolder;
  String                propENOVIAWebProperties, propENOVIAWebServerArchive, 
                        propENOVIAWebViewerID, propJSFrame, envENOVWebPacketSize;
  /**
   * browserUrl keeps the URL given in the page; cleanedUrl is the decoded document base, which is
   * prefixed to relative property files and archive paths.
   */
  String                browserUrl = null, cleanedUrl = null;
  private boolean       isLocal = false; // the document base is a local file or not
  private ENOVWebAppletSafeThread     safeThread;
  private ENOVWebSocketServer         serverThread;
  /**
   * Port returned by the socket server's initialize; it goes to a new process as the -port
   * argument and to a reattached one in the attach message.
   */
  private int           serverThreadPort;
  private String        propENOVIAWebLicense, propENOVIAWebVersion, propENOVIAWebSettingsPath;
  private ENOVWebStreamRedirector outputStreamThread, errorStreamThread;
  Canvas                attachedCanvas;
  /**
   * Set only as the last step of a successful init; start refuses to run while it is false.
   */
  private boolean       initializationDone = false;
 /**
  * Module name passed to the process after -custom; init switches it for one specific license
  * value.
  */
 private String custom = "ENOVWebCustom3dcom";

  //------------------------------------------------------------------
  /**
  * Constructor. 
  * <br>
  * @param    rootFolder               install root folder.
  * @param    propENOVIAWebLicense     license name.
  * @param    appletHandle             draw id from Java
  */
  //------------------------------------------------------------------
  public ENOVWebBaseViewer(
  					String rootFolder,
  					String propENOVIAWebSettingsPath,
  					String propENOVIAWebLicense,
  					String custom,
  					long  appletHandle
  				)
  {
  	// This path leaves propENOVIAWebProperties null, so init skips the XML block and keeps the
  	// values given here.
  	this.appletHandle = appletHandle;
  	this.propENOVIAWebLicense = propENOVIAWebLicense;
  	this.propENOVIAWebSettingsPath = propENOVIAWebSettingsPath;
  	this.rootFolder = rootFolder;
    // rootFolder must not be null here, because endsWith is called on it; for example
    // "/opt/viewer" becomes "/opt/viewer/" on Unix.
    propENOVIAWebServerArchive = rootFolder;
    if (! propENOVIAWebServerArchive.endsWith(File.separator))
    {
        propENOVIAWebServerArchive += File.separator;
    }
  	// Mode 3 launches the bare executable name with the inherited environment.
  	useFlag = 3;
  	this.custom = custom;
  	// A failed init is only printed; the object still exists, but start will refuse to run because
  	// initializationDone stays false.
  	if (init() == false) 
  	{
System.out.println("Error while initializing !");
System.err.println("Error while initializing !");
  	}
  }
  //------------------------------------------------------------------
  /**
  * Constructor.
  * <br>
  * @param    propENOVIAWebProperties  properties in xml.
  * @param    attachedCanvas           canvas.
  */
  //------------------------------------------------------------------
  protected ENOVWebBaseViewer(URL urlDefinedInHtml, URL urlDocumentBase, String propENOVIAWebProperties, Canvas attachedCanvas)
  {
  	// rootFolder is left null on this path, so init resolves it from system properties or
  	// user.home.
  	this.attachedCanvas = attachedCanvas;
  	this.propENOVIAWebProperties = propENOVIAWebProperties;
  	if (urlDefinedInHtml != null)
  	{
  		this.browserUrl = urlDefinedInHtml.toString();
  	}
  	if (urlDocumentBase != null)
  	{
      cleanedUrl = urlDocumentBase.toString();
      // For a non-file base, cleanedUrl stays the whole decoded URL string, and relative names are
      // appended to it.
      cleanedUrl = URLDecoder.decode(cleanedUrl);
      String fileProtocol = "file";
      if (fileProtocol.equalsIgnoreCase(urlDocumentBase.getProtocol()))
      {
      	// local document base : use the absolute local disk path
        isLocal = true;
        // For a file URL only the decoded path part is kept and turned into an absolute disk path;
        // a separator is appended so that names can be added to it directly.
        cleanedUrl = URLDecoder.decode(urlDocumentBase.getFile());
        File fileLocalPathElements = new File(cleanedUrl);
        cleanedUrl = fileLocalPathElements.getAbsolutePath() + File.separator;
      }
    }
  	// Same handling as the other constructor: a failure is printed, and start later refuses to
  	// run.
  	if (init() == false) 
  	{
System.out.println("Error while initializing !");
System.err.println("Error while initializing !");
  	}
  }
  //------------------------------------------------------------------
  // init the instance, check parameters.
  //------------------------------------------------------------------
  private boolean init()
  {
    // rootFolder is null only when the protected constructor was used; the public constructor
    // always sets it.
    if (rootFolder == null)
    {
      // try to get the rootFolder from system properties
      rootFolder = System.getProperty("RootFolder");
      if (rootFolder == null)
      {
        // system properties has no associated entry : need to be executed by ENOVWebJavaApplet !
        useFlag = 0;
        rootFolder = System.getProperty("user.home") + File.separator + "3DS" + File.separator + "ENOVIA";
      }
      else if (rootFolder != null)
      {
        // some system properties are set : UseFlag is required too
      	String szUF = System.getProperty("UseFlag");
      	// Runtime.exit ends the JVM, so the return after it is only reached if the exit is
      	// blocked.
      	if (szUF == null || szUF.length() == 0)
      	{
System.out.println("Error : UseFlag must be set for test purpose");
      		Runtime.getRuntime().exit(100);
      		return false;
      	}
      	// UseFlag must be an integer; a non-numeric value makes parseInt throw out of the
      	// constructor.
      	useFlag = Integer.parseInt(szUF);
      	// install the authenticator matching the use flag
      	if (! setAuthenticator())
      	{
      		Runtime.getRuntime().exit(101);
      		return false;
      	}
      }
    }

    if (propENOVIAWebProperties != null)
    {
      // A value that does not start with "<" is taken as a file name and read relative to
      // cleanedUrl; its content then replaces the value and is parsed as XML.
      if (propENOVIAWebProperties != null && propENOVIAWebProperties.startsWith("<") == false)
      {
      	// this is not a XML, this is a simple file which describe properties
        propENOVIAWebProperties = ENOVWebAppletTools.getFileStringContent(propENOVIAWebProperties, cleanedUrl, isLocal);
        if (propENOVIAWebProperties == null || propENOVIAWebProperties.length() == 0)
        {
System.out.println("Error : ENOVIAWebProperties references an unreadable file");
          // Only non-applet modes end the JVM; in mode 0 init just returns false so the hosting
          // browser keeps running.
          if (useFlag != 0)
          {
          	Runtime.getRuntime().exit(103);
          }
          return false;
        }
      }

      Element rootNode;
      try
      {
        // getBytes uses the platform default charset, so the XML text is parsed from those bytes.
        ByteArrayInputStream bas = new ByteArrayInputStream(propENOVIAWebProperties.getBytes());
        String propNameForFactory = "javax.xml.parsers.DocumentBuilderFactory";
        // to avoid errors, we want to know which factory is used.
        // do not take the properties into account, just check if the class is reachable.
        if (System.getProperty(propNameForFactory) == null)
        {
          String tabJaxpFactories[] = {
            "org.apache.crimson.jaxp.DocumentBuilderFactoryImpl",
            "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
            "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl"};
          for(int nIndex = 0; nIndex < tabJaxpFactories.length; nIndex++)
          {
            try {
              String classNameToTest = tabJaxpFactories[nIndex];
              Class.forName(classNameToTest);
              System.setProperty(propNameForFactory, classNameToTest);
              break;
            } catch(ClassNotFoundException e) {
              // try the next factory
            }
          }
        }

        // newInstance honours the property set just above.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // When no candidate loaded, the class actually returned is recorded, so later lookups in
        // this JVM get the same implementation.
        if (System.getProperty(propNameForFactory) == null)
        {
          // if document builder factory is still not set, classes and jars are missing.
          System.setProperty(propNameForFactory, docBuilderFactory.getClass().getName());
        }

        // do not resolve external entities or DTDs, when the parser supports it
        String tabExternalFeatures[] = {
          "http://xml.org/sax/features/external-general-entities",
          "http://xml.org/sax/features/external-parameter-entities",
          "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is disabled on its own, so one that is not supported does not stop the
        // others; parsers that lack setFeature throw AbstractMethodError, which is caught as well.
        for(int nIndex = 0; nIndex < tabExternalFeatures.length; nIndex++)
        {
          try {
            docBuilderFactory.setFeature(tabExternalFeatures[nIndex], false);
          } catch(Exception | AbstractMethodError e) {
            // feature not supported by this parser
          }
        }

        DocumentBuilder domBuilder = docBuilderFactory.newDocumentBuilder();
        // Any parse or configuration error falls into the catch below, which prints the raw text
        // and exits with 104 outside mode 0.
        Document doc = domBuilder.parse(bas);
        rootNode = doc.getDocumentElement();
      }
      catch (Exception e)
      {
System.out.println("Error : Unable to parse XML ENOVIAWebProperties");
System.out.println(propENOVIAWebProperties);
        if (useFlag != 0)
        {
        	Runtime.getRuntime().exit(104);
        }
        return false;
      }
      // A version that does not start with a digit is treated as a file name whose content is the
      // version; for example "5.19" is kept as it is, while "version.txt" is read.
      propENOVIAWebVersion = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebVersion", rootNode);
      if ((propENOVIAWebVersion != null) && (!Character.isDigit(propENOVIAWebVersion.charAt(0))))
      {
        propENOVIAWebVersion = ENOVWebAppletTools.getFileStringContent(propENOVIAWebVersion, cleanedUrl, isLocal);
      }
      // A missing version is fatal only in mode 0, where it forms part of the root folder path;
      // other modes already have their root folder.
      if ((propENOVIAWebVersion == null) || (propENOVIAWebVersion.length() == 0))
      {
      	if (useFlag == 0)
      	{
      		// not enought information to go on
System.out.println("Error : ENOVIAWebVersion is not correctly set");
      	  return false;
      	}
        // useFlag != 0 : use version passed by RootFolder.
      }
      
      if (useFlag == 0)
      {
		    // In mode 0 the root becomes, for example, home/…/ENOVIA + separator + "5.19",
		    // followed directly by whatever getOSintern returns, with no separator in between.
		    rootFolder += File.separator + propENOVIAWebVersion;
		    rootFolder += ENOVWebAppletTools.getOSintern();
		  }
      // This overwrites the default set by the public constructor and becomes null when the
      // property is absent.
      propENOVIAWebServerArchive = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebServerArchive", rootNode);
      if(propENOVIAWebServerArchive != null)
      {
        propENOVIAWebServerArchive += "jar/";
        // A relative archive such as "./" becomes cleanedUrl + "./jar/".
        if (propENOVIAWebServerArchive.startsWith("."))
        {
          propENOVIAWebServerArchive = cleanedUrl + propENOVIAWebServerArchive;
        }
      }
      // A non-empty viewer ID enables reattachment in create and registration in
      // setProcessSocketPort.
      propENOVIAWebViewerID = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebViewerID", rootNode);
      // The license from the XML replaces any value given earlier, even with null.
      propENOVIAWebLicense = ENOVWebAppletTools.getENOVIAWebProperty("ENOVIAWebLicense", rootNode);
      String customValue = "Smarteam";
      if (customValue.equals(propENOVIAWebLicense))
      {
      	custom = "ENOVWebCustomSmarteam";
      }
      propJSFrame = ENOVWebAppletTools.getENOVIAWebProperty("JSFrame", rootNode);
    }

    // JNI is loaded from the resolved rootFolder; a failure exits with 105 outside mode 0.
    jniWrapper = new ENOVWebJniNativeWrapper(useFlag);
    if (jniWrapper.initJni(rootFolder) == false)
    {
System.out.println("Error : Unable to initialize JNI");
    	if (useFlag != 0)
    	{
    		Runtime.getRuntime().exit(105);
    	}
      return false;
    }
    initializationDone = true;
    return true;
  }
  //------------------------------------------------------------------
  /**
  * Entry Point : Starts the viewer.
  * <br>
  */
  //------------------------------------------------------------------
  public void start()
  {
  	// Guards against a failed init in either constructor.
  	if (initializationDone == false)
  	{
System.out.println("Initialization not correctly done. Start is not available !");
  		return;
  	}
    // The server is created once; calling start again reuses it unless stop has set it back to
    // null.
    if (serverThread == null)
    {
      serverThread = new ENOVWebSocketServer();
      // initialize receives this viewer and 5129; a negative result means failure, and any other
      // result is the port handed to the process.
      serverThreadPort = serverThread.initialize(this, 5129);
      if (serverThreadPort < 0)
      {
System.out.println("Error : Unable to initialize SocketServer");
      	if (useFlag != 0)
      	{
      		Runtime.getRuntime().exit(109);
      	}
        return;
      }
      // The server runs before create, so it is listening when the process is launched with its
      // port or asked to reattach.
      serverThread.start();
    }
    // create hides the loading box on most failures, but not when exec throws, so forceHide is
    // called here to make sure it is gone.
    if (create() == false)
    {
    	ENOVWebLoadingBox.forceHide();
System.out.println("Error : Creation failed !");
    	if (useFlag != 0)
    	{
    		Runtime.getRuntime().exit(110);
    	}
    }
  }
  //------------------------------------------------------------------
  /**
  * To get informed that V5 has been fully loaded.
  * <br>
  */
  //------------------------------------------------------------------
  public void waitForV5Start()
  {
  	try
  	{
  		// Polls every two seconds and blocks indefinitely if the port is never set; an
  		// interruption ends the wait through the catch, even though the port is still -1.
  		while (processSocketPort < 0)
  		{
  			Thread.sleep(2000);
  		}
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  	}
  }
  //------------------------------------------------------------------
  /**
  * Exit external process.
  * <br>
  */
  //------------------------------------------------------------------
  public boolean exitProcess()
  {
  	// Sends a single command and returns the result of sendMessageToProcess.
  	return sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_EXIT);
  }
  //------------------------------------------------------------------
  /**
  * Hide external process.
  * <br>
  */
  //------------------------------------------------------------------
  public boolean detachProcess()
  {
  	// Same exchange as exitProcess, but with the detach command.
  	return sendMessageToProcess(ENOVWebSocketCommunicationID.EWSC_DETACHVIEWER);
  }
  //------------------------------------------------------------------
  /**
  * Get the Process.
  * <br>
  */
  //------------------------------------------------------------------
  public Process getV5Process()
  {
  	// Null until create spawns a process; the reattach path does not set it, because the process
  	// it finds stays local to create.
  	return v5process;
  }
  //------------------------------------------------------------------
  /**
  * Stop the applet. 
  * <br>
  */
  //------------------------------------------------------------------
  public void stop()
  {
    // Each helper thread is halted, joined and then cleared, in the order server, monitor, stdout,
    // stderr; clearing serverThread lets a later start build a new server. No command is sent to
    // the process here.
    if (serverThread != null)
    {
      serverThread.halt();
      try {
        serverThread.join();
      } catch (Exception e) {
System.out.println("Unable to stop ServerThread");
e.printStackTrace();
      }
      serverThread = null;
    }
    if (safeThread != null)
    {
      safeThread.halt();
      try {
        safeThread.join();
      } catch (Exception e) {
System.out.println("Unable to stop SafeThread");
e.printStackTrace();
      }
      safeThread = null;
    }
    if (outputStreamThread != null)
    {
      outputStreamThread.halt();
      try {
        outputStreamThread.join();
      } catch (Exception e) {
System.out.println("Unable to stop outputStreamThread");
e.printStackTrace();
      }
      outputStreamThread = null;
    }
    if (errorStreamThread != null)
    {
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
  //------------------------------------------------------------------
  /**
  * Execute a V5 Script File.
  * <br><br>
  * Sends the script file to the V5 process, which runs it on the opened document.
  * <br><br>
  *
  * @param      nameCATScriptFile
  *             the file path of CATScript file.
  * @return
  *             always 1.
  */
  //------------------------------------------------------------------
  public int execute(String nameCATScriptFile)
  {
      // Each call opens a new connection and sends EWSC_DO, then the script path, then waits for
      // one integer reply. The reply and any socket error are ignored, so the result is always 1.
      System.out.println("Start Scripting...");
      try {
          ENOVWebSocketConnection socket = new ENOVWebSocketConnection();
          socket.connect(processSocketPort);
          socket.sendInteger(ENOVWebSocketCommunicationID.EWSC_DO);	// execute script request
          socket.sendString(nameCATScriptFile);
          socket.recvInteger();
      }
      catch(ENOVWebSocketException e)
      {
          // errors are ignored
      }
      return 1;
  }
  //------------------------------------------------------------------
  // send a message to the attached process.
  //------------------------------------------------------------------
  boolean sendMessageToProcess(int message)
  {
  	// Starts as true, so it is false only when the socket exchange itself fails.
  	boolean isDetach = true;
    if (processSocketPort >= 0)
    {
      try {
    	  // connect to the process Web Server socket
        ENOVWebSocketConnection socket = new ENOVWebSocketConnection();
        // Protocol: send the command integer and block until the process answers with one integer.
        socket.connect(processSocketPort);
        // tell process which protocol will be used
        socket.sendInteger(message);
        socket.recvInteger();
      }
      catch(ENOVWebSocketException e)
      {
      	isDetach = false;
System.out.println("Warning : Applet could not contact V5 process to detach viewer.");
      }

      // The one-second pause follows every attempt, whether it succeeded or failed.
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    else
    {
// With no known port the process is destroyed if one was spawned, and true is still returned.
System.out.println("Warning : V5 process is killed before its return");
      if (v5process != null)
      {
        v5process.destroy();
      }
    }
    return isDetach;
  }
  //------------------------------------------------------------------
  // set process socket port to communicate with V5 process if required.
  //------------------------------------------------------------------
  void setProcessSocketPort(int port)
  {
    // Records the port; with a viewer ID, the port and the current process are also registered in
    // jniWrapper, so a later create under the same ID can reattach.
    processSocketPort = port;
    if (propENOVIAWebViewerID != null && propENOVIAWebViewerID.length() > 0)
    {
      jniWrapper.setPortAndProcessForID(propENOVIAWebViewerID, processSocketPort, this.v5process);
    }
	}
  //------------------------------------------------------------------
  // create external process in java.
  //------------------------------------------------------------------
  private boolean create()
  {
    // The loading box is shown here, and the normal return paths hide it again.
    ENOVWebLoadingBox.show();
    if (propENOVIAWebViewerID != null && propENOVIAWebViewerID.length() > 0)
    {
      // viewer ID is set : try to reconnect.
      int port = jniWrapper.getPortFromID(propENOVIAWebViewerID);
      Process p = jniWrapper.getProcessFromID(propENOVIAWebViewerID);
      // Reattachment needs both a registered port and a registered process; otherwise a new
      // process is launched.
      if (port >= 0 && p != null)
      {
        processSocketPort = port;
        if (appletHandle < 0)
        {
        	// true enables the viewer-ID handling in the JNI call, matching what initJAWT passes
        	// when an ID is set.
        	appletHandle = jniWrapper.initJAWT(this.attachedCanvas, processSocketPort, true);
        }
        try {
        	// connect to the process Web Server socket for ENOVWebViewer reattachment
          ENOVWebSocketConnection socket = new ENOVWebSocketConnection();
          // Attach sequence: command, this server's port, the drawing handle and the properties
          // XML, then a reply integer, then the command again. The process side expects this exact
          // order.
          socket.connect(processSocketPort);
          // tell process which protocol will be used (attach)
          socket.sendInteger(ENOVWebSocketCommunicationID.EWSC_ATTACHVIEWER);
          socket.sendInteger(serverThreadPort);
          socket.sendLong(appletHandle);
          socket.sendString(propENOVIAWebProperties);
          socket.recvInteger();
          socket.sendInteger(ENOVWebSocketCommunicationID.EWSC_ATTACHVIEWER);

          // monitoring thread
          if (safeThread == null)
          {
            // The monitor watches the registered process p, not v5process.
            safeThread = new ENOVWebAppletSafeThread(p, useFlag);
            safeThread.start();
          }
          else
          {
            // thread is already running !
System.out.println("There's already a SafeThread instance running !!");
          }
          ENOVWebLoadingBox.hide();
          return true;
        }
        catch(ENOVWebSocketException e)
        {
// A failed attach is not fatal; control falls through and a fresh process is started.
System.out.println("Warning : Applet could not contact V5 process to attach viewer, starting new V5 process.");
        }
      }
      else
      {
System.out.println("Info : V5 process starts for the first time");
      }
    }

    // Launch external program
    {
  	  // The temp folder must exist before launch; later the same path is exported as CATTemp.
  	  String sEwv = rootFolder + File.separator + "code" + File.separator + "temp";
      File codePath = new File(sEwv);
      if (codePath.isDirectory() == false)
      {
        boolean result = codePath.mkdirs();
        if (result == false)
        {
          System.out.println("Error : Unable to create folder " + sEwv);
          ENOVWebLoadingBox.hide();
          return false;
        }
      }
    }
    {
      // Get environment
      HashMap map = jniWrapper.getEnvironment();
      // The environment map comes from jniWrapper and is edited in place to become the child
      // environment; the packet size is only stored.
      envENOVWebPacketSize = (String)(map.get("ENOVWebPacketSize"));

      // Prepare command line.
		  String cmdDebugConsole = null;
		  cmdDebugConsole = (String)(map.get("ENOVIAWebDebugConsoleProcess"));

      String sCmdLine[] = null;
      // A non-empty debug console variable replaces the whole command line with that single
      // string, with no port or custom arguments.
      if(cmdDebugConsole != null && cmdDebugConsole.length() != 0)
      {
        sCmdLine = new String[1];
        sCmdLine[0] = cmdDebugConsole;
      }
      else
      {
System.out.println("useFlag : "+useFlag);
        // Web modes 0, 4 and 5 run the executable from rootFolder/code/bin by absolute path and
        // install it from a jar if it is not there.
        if(useFlag == 0 || useFlag == 4 || useFlag == 5)
  		  {
          String sPortNo = "" + serverThreadPort; // port of the ENOVWebSocketServer
            
          // Check if directory exists. If not, create it (first time)
          String sBinFiles = rootFolder + File.separatorChar + "code" + File.separatorChar + "bin";
          File binPath = new File(sBinFiles);
          if (binPath.isDirectory() == false)
          {
            boolean result = binPath.mkdirs();
            if (result == false)
            {
System.out.println("Error : Unable to create folder " + sBinFiles);
              ENOVWebLoadingBox.hide();
              return false;
            }
          }

          // Check if ENOVIAWebBase jar has been already installed
          String sFile = sBinFiles + File.separatorChar + "ENOVWeb3D" + ENOVWebAppletTools.getExeExtension();
          File fileENOVIAWebBase = new File(sFile);
          if (fileENOVIAWebBase.isFile() == false)
          {
            // The loader receives this viewer; if the jar cannot be installed, the launch is
            // abandoned.
            ENOVWebJarLoader jarLoader = new ENOVWebJarLoader(this);
            if(!jarLoader.loadJar("ENOVIAWebBase"))
  					{
  System.out.println("Error : Unable to install ENOVIAWebBase.jar");
              ENOVWebLoadingBox.hide();
  						return false;
  					}
          }
          // For example: <root>/code/bin/ENOVWeb3D -port 5129 -custom ENOVWebCustom3dcom, with the
          // port taken from serverThreadPort.
          sCmdLine = new String[5];
          sCmdLine[0] = sFile;
          sCmdLine[1] = "-port";
          sCmdLine[2] = sPortNo;
          sCmdLine[3] = "-custom";
          sCmdLine[4] = custom;
        }
        else
        {
          sCmdLine = new String[5];
          // Other modes give the bare executable name, so it is resolved through the search path
          // of the launching environment.
          sCmdLine[0] = "ENOVWeb3D" + ENOVWebAppletTools.getExeExtension();
          sCmdLine[1] = "-port";
          sCmdLine[2] = "" + serverThreadPort;
          sCmdLine[3] = "-custom";
          sCmdLine[4] = custom;
        }
      }

      // Prepare environment.
      boolean setRootEnv = (useFlag == 0 || useFlag == 4 || useFlag == 5);
      if (setRootEnv)
      {	
        map.remove("CATICPath");
        map.remove("CATDictionaryPath");
        map.remove("CATInstallPath");
        map.remove("CATDefaultEnvironment");
        map.remove("CATEnvName");
        map.remove("ENOVIAWebLicense");
		map.remove("CATTemp");
		
        // Modes 4 and 5 also drop the inherited library search paths; the merge below then sets
        // them to the bin folder alone, while "Path" is left unset.
        if(useFlag == 4 || useFlag == 5)
        {	
          map.remove("Path");
          map.remove("LD_LIBRARY_PATH");
          map.remove("SHLIB_PATH");
          map.remove("LIBPATH");
          map.remove("LD_LIBRARYN32_PATH");
        }

        // write only the one mandatory to start ENOVWeb3dCore
        Map<String, String> mapMstEnv = new HashMap<String, String>();
        
        String sBinFiles = rootFolder + File.separatorChar + "code" + File.separatorChar + "bin";
        String sLibPath = "LD_LIBRARY_PATH";
        // The same bin folder is registered under each Unix library-path variable name.
        mapMstEnv.put(sLibPath, sBinFiles);
        sLibPath = "SHLIB_PATH";
        mapMstEnv.put(sLibPath, sBinFiles);
        sLibPath = "LIBPATH";
        mapMstEnv.put(sLibPath, sBinFiles);
        sLibPath = "LD_LIBRARYN32_PATH";
        mapMstEnv.put(sLibPath, sBinFiles);

        // dictionary
        String sEwvPath = rootFolder + File.separator + "code" + File.separator + "dictionary";
        String sFile = "CATDictionaryPath";
        mapMstEnv.put(sFile, sEwvPath);

        String sCATFonts = rootFolder + File.separator + "resources" + File.separator + "fonts";
        String sCATFontPath = "CATFontPath";
        mapMstEnv.put(sCATFontPath, sCATFonts);

        // graphic resources
        String sCATGraphics = rootFolder + File.separator + "resources" + File.separator + "graphic";
        // Six graphic folders are joined with File.pathSeparator (";" on Windows, ":" elsewhere).
        sCATGraphics += File.pathSeparator;
        sCATGraphics += rootFolder + File.separator + "resources" + File.separator + "graphic" + File.separator + "icons";
        sCATGraphics += File.pathSeparator;
        sCATGraphics += rootFolder + File.separator + "resources" + File.separator + "graphic" + File.separator + "figures";
        sCATGraphics += File.pathSeparator;
        sCATGraphics += rootFolder + File.separator + "resources" + File.separator + "graphic" + File.separator + "splashscreens";
        sCATGraphics += File.pathSeparator;
        sCATGraphics += rootFolder + File.separator + "resources" + File.separator + "graphic" + File.separator + "symbols";

        String sCATGraphicPath = "CATGraphicPath";
        sCATGraphics += File.pathSeparator;
        sCATGraphics += rootFolder + File.separator + "resources" + File.separator + "graphic" + File.separator + "textures";
        mapMstEnv.put(sCATGraphicPath, sCATGraphics);

        String sCatMsgPath = "CATMsgCatalogPath";
        String sCatMsgs = rootFolder + File.separator + "resources" + File.separator + "msgcatalog";
        mapMstEnv.put(sCatMsgPath, sCatMsgs);

        // The default settings folder is also stored back in the field, so later calls reuse it.
        if (propENOVIAWebSettingsPath == null) {
          propENOVIAWebSettingsPath = rootFolder + File.separator + "CATSettings";
        }
        File CATSettingsPath = new File(propENOVIAWebSettingsPath);
        if (CATSettingsPath.isDirectory() == false)
        {
          boolean result = CATSettingsPath.mkdirs();
          if (result == false)
          {
System.out.println("Error : Unable to create folder " + propENOVIAWebSettingsPath);
          ENOVWebLoadingBox.hide();
            return false;
          }
        }
        String sCATUserSetting = "CATUserSettingPath";
        mapMstEnv.put(sCATUserSetting, propENOVIAWebSettingsPath);

        // The license is exported only when non-empty; the inherited value was removed above.
        if (propENOVIAWebLicense != null && propENOVIAWebLicense.length() > 0)
        {
          sFile = "ENOVIAWebLicense";
          mapMstEnv.put(sFile, propENOVIAWebLicense);
        }
        
        String sEwv = rootFolder + File.separator + "code" + File.separator + "temp";
        String sEwvTag = "CATTemp";
        mapMstEnv.put(sEwvTag, sEwv);
        
        // CATIA Licensing
        if (      propENOVIAWebLicense != null 
              &&  propENOVIAWebLicense.length() > 0
              && ! "Smarteam".equals(propENOVIAWebLicense) 
              && ! "3D4ALL".equals(propENOVIAWebLicense) )
        {
          String sLoadIC = "0";
          boolean found = false;
          String sProductIC = rootFolder + File.separator + "code" + File.separator + "productIC";
          // For example, license "ABC" gives "ABCIC.script"; the productIC folder under rootFolder
          // is checked first.
          String sProductFileName = propENOVIAWebLicense + "IC" + ".script";
          File fileFound = new File(sProductIC + File.separator + sProductFileName);
          if (!fileFound.exists())
          {
            sEwv = (String)(map.get("CATICPath"));
            if (sEwv != null)
            {
              int semicolon = sEwv.indexOf(File.pathSeparatorChar);
              String ptr = sEwv;
              while (!found && semicolon != -1)
              {
              	String sIntermediate = ptr.substring(0, semicolon);
                fileFound = new File(sIntermediate + File.separator + sProductFileName);
                if (fileFound.exists())
                {	
                  found = true;
                }
                else
                {
                  ptr = ptr.substring(semicolon+1);	// cut before semicolon and continue search.
                  semicolon = ptr.indexOf(File.pathSeparatorChar);
                }
              }
              if (!found)
              {
                fileFound = new File(ptr + File.separator + sProductFileName);
                found = fileFound.exists();
              }
            }
          }
          else
          {
          	sLoadIC = "1";
            found = true;
          }
          
          // product script not found : install the licensing jar
          if (!found) 
          {
	          ENOVWebJarLoader jarLoader = new ENOVWebJarLoader(this);
	          jarLoader.loadJar("ENOVIAWebLicensing");
	          sLoadIC = "1";
          }
          if (sLoadIC == "1")
          {
            sFile = "CATICPath";
            mapMstEnv.put(sFile, sProductIC);
          }
        }
        // Now that all is prepare, we can set the ENV with only what have been retrieve
        // as mandatory above
        Iterator itt = mapMstEnv.entrySet().iterator();
        while (itt.hasNext())
        {
           Map.Entry pairs = (Map.Entry)itt.next();
           String sKey     = (String)pairs.getKey();
           String sValue   = (String)pairs.getValue();
           String sTobeTreated = (String)(map.get(sKey));
           if (sTobeTreated != null && sTobeTreated.length() > 0)
           {
             map.put(sKey, sValue + File.pathSeparator + sTobeTreated);
           }
           else
           {
             map.put(sKey, sValue);
           }
        }
      }

      // Modes 1, 2, 4 and 5 send output to a log file; for example, "/logs" + "/" + "run" gives
      // "/logs/run.WVProcessV5".
      if(useFlag == 1 || useFlag == 2 || useFlag == 4 || useFlag == 5 )
      {
        // redirect the process output to the ODT log
        String valueADL = (String)(map.get("ADL_ODT_OUT"));
        String valueSlash = (String)(map.get("ADL_ODT_SLASH"));
        String valueLogName = (String)(map.get("ODT_LOG_NAME"));
        map.remove("CNEXTOUTPUT");
        map.put("CNEXTOUTPUT", valueADL + valueSlash + valueLogName + ".WVProcessV5");
      }
        
      // Create process.
      FileOutputStream stubFile = null;
      try {
        System.out.print("Running : ");
        // Prints the full command line before launching.
        for (int i=0; i<sCmdLine.length; i++)
        {
          System.out.print(" " + sCmdLine[i]);
        }
        System.out.println("");
        
        // Mode 3 inherits this JVM's environment unchanged; every other mode passes the edited map
        // as KEY=VALUE strings, which replaces the child environment entirely.
        if (useFlag != 3)   // applet mode use environment !
        {
          String []envp = new String[map.size()];
          Iterator it = map.entrySet().iterator();
          int nIndex = 0;
          while (it.hasNext())
          {
             Map.Entry pairs = (Map.Entry)it.next();
             String sKey     = (String)pairs.getKey();
             // some values may contain pathes => must use system path separator 
             //    instead of passing through File()
             String sValue   = (String)pairs.getValue();
             envp[nIndex] = sKey + "=" + sValue;
             nIndex++;
          }
          // here, outputstream should receive output
          if (ENOVWebAppletTools.isWindows() == false)
          {
            String pOutput = (String)(map.get("CNEXTOUTPUT"));
            if(pOutput != null && ! pOutput.equalsIgnoreCase("console") )
            {
              stubFile = new FileOutputStream(pOutput);
            }
          }
          v5process = Runtime.getRuntime().exec(sCmdLine, envp);
          System.out.println("Process started");
        }
        else
        {
          v5process = Runtime.getRuntime().exec(sCmdLine);
        }
        // redirect your private streams
        // to the standard output to avoid buffers full process block
        outputStreamThread = new ENOVWebStreamRedirector(v5process.getInputStream(), stubFile, "EWV OUTPUT Redirector");
        errorStreamThread = new ENOVWebStreamRedirector(v5process.getErrorStream(), stubFile, "EWV ERROR Redirector");
        outputStreamThread.start();
        errorStreamThread.start();
        
        // The monitor is created only once per instance; a second launch keeps the existing one.
        if (safeThread == null)
        {
          safeThread = new ENOVWebAppletSafeThread(v5process, useFlag);
          safeThread.start();
        }
        else
        {
          // thread is already running !
System.out.println("There's already a SafeThread instance running !!");
        }
      }
      catch(Exception e)
      {
          e.printStackTrace();
          try
          {
            if (stubFile != null)
              stubFile.close();
          }
          catch(IOException close_ex)
          {
            close_ex.printStackTrace();
          }
          // The stub file is closed and false is returned without hiding the loading box; start
          // then calls forceHide.
          return false;
      }
    }
    ENOVWebLoadingBox.hide();
    return true;
  }
  //------------------------------------------------------------------
  // initialize JAWT.
  //------------------------------------------------------------------
  void initJAWT(int port)
  {
  	// Records the port like setProcessSocketPort does, but does not register it under the viewer
  	// ID.
  	processSocketPort = port;

    boolean bEnable = false;
    if (propENOVIAWebViewerID != null && propENOVIAWebViewerID.length() > 0)
    {
      // viewer ID is set
      bEnable = true;
    }
    if (appletHandle < 0)
    {
      // A handle given to the public constructor is kept, because the wrapper is asked for one
      // only while the handle is negative.
      appletHandle = jniWrapper.initJAWT(this.attachedCanvas, processSocketPort, bEnable);
    }
  }
  //------------------------------------------------------------------
  // use flag sets.
  //------------------------------------------------------------------
  private boolean setAuthenticator()
  {
    boolean retour = false;
    // The default authenticator is JVM-wide. Modes 2 and 5 install the nested authenticator, modes
    // 1, 3 and 4 load the plugin authenticator by reflection, and any other mode returns false.
    switch (useFlag)
    {
      case 5:  // LOCAL ODT for web MODE
      case 2:  // LOCAL ODT MODE
        Authenticator.setDefault(new PasswordAuthenticator(this));
        retour = true;
        break;
      case 1:
      case 4:  // WORKGROUP /LOCAL AWV MODE
      case 3:
        try {
          // Loaded by reflection, so a missing class is a ClassNotFoundException caught below
          // instead of a link error.
          Authenticator auth = (Authenticator)
            Class.forName("sun.plugin.PluginAuthenticator")
            .getConstructor().newInstance();
          Authenticator.setDefault(auth);
          retour = true;
        }
        catch (ClassNotFoundException err)
        {
          System.out.println("Error : setAuthenticator - Unable to find class 'sun.plugin.PluginAuthenticator'");
          err.printStackTrace();
        }
        catch (NoSuchMethodException err)
        {
          System.out.println("Error : setAuthenticator - Unable to find constructor");
          err.printStackTrace();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        break;
      default:
System.out.println("Error : setAuthenticator - Unexpected useFlag " + useFlag);
        break;
    }
    return retour;
  }
  //------------------------------------------------------------------
  // password Authenticator class
  //------------------------------------------------------------------
  static class PasswordAuthenticator extends Authenticator 
  {
    private final ENOVWebBaseViewer viewer;
    
    PasswordAuthenticator(ENOVWebBaseViewer viewerSet)
    {
    	viewer = viewerSet;
    }
    
    protected PasswordAuthentication getPasswordAuthentication() 
    {
      return new PasswordAuthentication("user", "password".toCharArray()); 
    }
  }
}
