package com.lanvebex.enovwebviewer;

/*
	To define the ID used to communicate between the applet and the widget,
	trough the socket, see ENOVWebSocketConnection class.
*/
public class ENOVWebSocketCommunicationID
{
  /**
   * Each value is the integer that opens an exchange on the socket, so the V5 process must use the
   * same numbers; changing one breaks the protocol.
   */
  public final static int EWSC_GET_CONTROL_INFORMATION	= 1; /* Initialization, need to ask the widget at first */
  public final static int EWSC_GET_CONTROL_SIZE			= 2; /* When receiving a resize order */

  /**
   * ENOVWebSocketRequest matches these two as the literals 3 and 4, so renumbering them does not
   * change that switch.
   */
  public final static int EWSC_LICENSING_ERROR			= 3; /* When there is an error on the licencing.. */
  public final static int EWSC_LICENSING_ERROR_TIMEOUT	= 4; /* When there is an error on the licencing (time out) */

  /**
   * The process follows this ID with its socket port; the viewer stores it and echoes the ID back.
   */
  public final static int EWSC_PROCESS_CREATED			= 5; /* When widget created its process, sending ID then */
  public final static int EWSC_GET_SRC					= 6; /* Applet queries for the document to load */

  public final static int EWSC_RESIZE					= 7; /* Applet sends data for resize */
  public final static int EWSC_LOADDOCUMENT				= 8; /* Applet sends data for loding */
  public final static int EWSC_GET_BROWSERURL			= 9; /* Query for the browser URL */

  public final static int EWSC_STARTCOMMAND				= 10; /* Applet asks widget command to execute */

  public final static int EWSC_EXIT						= 11; /* Applet is closing, tell to the widget */
  public final static int EWSC_DETACHVIEWER				= 12; /* Applet tells to the widget to put viewer window handler as parent */
  public final static int EWSC_ATTACHVIEWER				= 13; /* Applet says to the widget to restore viewer window handler as parent of his widget */

  public final static int EWSC_LOADDOCUMENTWITHMATRIX	= 14; /* Applet sends data for loding with a positioning matrix */
  public final static int EWSC_REFRAME					= 15; /* Applet sends data for reframing */
  public final static int EWSC_PAN						= 16; /* Applet sends data for panoramiquing */
  public final static int EWSC_ROTATE					= 17; /* Applet sends data for rotating */
  public final static int EWSC_VISUMODE					= 18; /* Applet sends data for visu modes */
  public final static int EWSC_NEXTVIEWPOINT			= 19; /* Applet sends order to go to the next viewpoint */
  public final static int EWSC_PREVIOUSVIEWPOINT		= 20; /* Applet sends order to go to the previous viewpoint */
  public final static int EWSC_ZOOM						= 21; /* Applet sends a zoom */
  public final static int EWSC_ZOOMAREA					= 22; /* Applet sends a zoomArea */

  public final static int EWSC_GET_HWNDWIDGET			= 23; /* Applet asks widget handler for parenting some windows */

  /**
   * Starts a loop of the EWSC_HTTPDRIVER_ sub-requests below on this one connection.
   */
  public final static int EWSC_HTTPREQUEST				= 24; /* Applet sends an HTTP request to the widget */
  public final static int EWSC_PLUGINREQUEST			= 25; /* Applet sends a message to the plugin */

  public final static int EWSC_GETPROPERTIES			= 26; /* For getting property */
  public final static int EWSC_DO						= 27; /* For doing something */
	
  /**
   * Handled by echoing the ID, then sending EWSC_DETACHVIEWER and, about six seconds later,
   * EWSC_ENDDETACHVIEWERFORODT to the process.
   */
  public final static int EWSC_DETACHVIEWERFORODT 		= 28; /* Applet tells to the widget to detach the viewer for Object Documents Templates dialog box */
  public final static int EWSC_ENDDETACHVIEWERFORODT 	= 29; /* Applet tells to the widget that Object Documents Templates dialog box has finished and it can retrieve the viewer window */
  public final static int EWSC_SCRIPTVIEWERFORODT		= 30; /* Applet tells to the widget to do and retrieve actions on the viewer window via script between detaching and attaching of it (for Object Documents Templates) */

  /**
   * IDs 31 to 38 never open a connection themselves; they arrive only after EWSC_HTTPREQUEST,
   * until EWSC_HTTPDRIVER_CLOSECONNECTION.
   */
  public final static int EWSC_HTTPDRIVER_ANALYSEPATH			= 31; /* Used by modes, applet asks widget to analyze parts of an User URL */
  public final static int EWSC_HTTPDRIVER_CONNECT				= 32; /* Used by modes, applet asks widget to open a connexion */
  public final static int EWSC_HTTPDRIVER_OPENREQUEST			= 33; /* Used by modes, applet asks widget to open a request */
  public final static int EWSC_HTTPDRIVER_SENDREQUEST			= 34; /* Used by modes, applet asks widget to send a request */
  public final static int EWSC_HTTPDRIVER_GETRESPONSEHEADERS	= 35; /* Used by modes, applet asks widget to get response headers */
  public final static int EWSC_HTTPDRIVER_GETBODY				= 36; /* Used by modes, applet asks widget to get body response */
  public final static int EWSC_HTTPDRIVER_CLOSECONNECTION		= 37; /* Used by modes, applet asks widget to close connection */
  public final static int EWSC_HTTPDRIVER_ADDREQUESTHEADERS		= 38; /* Used by modes, applet asks widget to add one header */
  
  public final static int EWSC_LOGOCLICK						= 39; /* Applet sends message to widget when logo is clicked */
  public final static int EWSC_REFRESH_ALL						= 40; /* Applet asks widget Refresh All */
}
