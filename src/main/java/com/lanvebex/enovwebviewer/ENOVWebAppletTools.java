package com.lanvebex.enovwebviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tools class
 */

public class ENOVWebAppletTools {

	/**
     * OS constant : Unknown OS
     */
    private static final int OS_UNKNOWN = 0;

    /**
     * OS constant : Windows OS
     */
    private static final int OS_WINDOWS = 1;

    /**
     * OS constant : Solaris OS
     */
    private static final int OS_SOLARIS = 2;

    /**
     * OS constant : HP-UX OS
     */
    private static final int OS_HPUX = 3;

    /**
     * OS constant : AIX OS
     */
    private static final int OS_AIX = 4;

    /**
     * OS constant : IRIX OS
     */
    private static final int OS_IRIX = 5;

    /**
     * OS constant : Linux OS
     */
    private static final int OS_LINUX = 6;

	/**
	 * OS (Operating System) currently used by the viewer
	 */
    private static int OS = -1;
    
    /**
     * Method used to get the file content as a string
     * @param logicalPath	relative URI of the file to get
     * @param propCurrentServer  base URI used to resolve the relative URI
     * @return content of the file, or null if empty or not readable
     */
    public static String getFileStringContent(URI logicalPath, URI propCurrentServer){
  		
  		// An empty file and an unreadable one both give null.
  		byte[] content = getFileByteContent(logicalPath, propCurrentServer);
  		if(content == null || content.length == 0)
  			return null;
  		
  		// Decodes with the platform default charset.
  		String fileContent = new String(content);
  		
  		return fileContent;

	}
	
	/**
     * Method used to get the file content
     * Accept also file content (without getting by http server)
     * @param logicalPath	relative URI of the file to get
     * @param propCurrentServer  base URI used to resolve the relative URI
     * @return byte array of the file
     */
	public static byte[] getFileByteContent(URI logicalPath, URI propCurrentServer){
  		
  		System.out.println("getFileByteContent : requestUri = " + logicalPath);
  		System.out.println("getFileByteContent : baseUri = " + propCurrentServer);
		
  		// A relative path is resolved against the base: a base ending in "dir/" plus "a.xml" gives
  		// "dir/a.xml". An absolute logicalPath is used unchanged.
  		URI completeURI = propCurrentServer.resolve(logicalPath);
  		
  		// File URIs are read straight from disk; every other scheme goes through
  		// ENOVWebHttpRequest.
  		if("file".equalsIgnoreCase(completeURI.getScheme())){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// new File(URI) throws IllegalArgumentException for a non-hierarchical file URI or one
			// with a query or fragment. That exception is not caught here.
			try(FileInputStream fis = new FileInputStream(new File(completeURI))){
				// Copies in 8 KB chunks until read returns -1. An empty file yields an empty
				// array.
				int bytesRead = fis.read(buffer);
	            while(bytesRead != -1){
	            	baos.write(buffer, 0, bytesRead);
	            	bytesRead = fis.read(buffer);
	            }
			}
			catch(IOException e){
				System.out.println("Error : getFileByteContent - Unable to read the file");
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		}
		else{
			ENOVWebHttpRequest enovWebHttpRequest = new ENOVWebHttpRequest();
    		
	  		byte[] content = enovWebHttpRequest.getFile(completeURI.toString());
	  		
	  		return content;
		}
	}
	
	/**
     * Method used to get "global" information in a custom XML file
     * @param name	name of the information to get
     * @param root  xml element containing the information
     * @return value associated with the information
     */
  	public static String getENOVIAWebProperty(String name, org.w3c.dom.Element root){
  		// Exactly one element with this tag must exist anywhere below root, or the result is null.
  		// An attribute named after the current OS (see getOSInXML) wins over the text content.
  		String currrentOS = getOSInXML();
  		NodeList nodeTagList = root.getElementsByTagName(name); 
		if(nodeTagList.getLength() != 1)
			return null;
		Node node = nodeTagList.item(0);
		if(node.getNodeType() != Node.ELEMENT_NODE)
			return null;
		org.w3c.dom.Element nodeTag = (org.w3c.dom.Element) node;
		// getAttribute returns "" when the attribute is absent, so "" means no per-OS value.
		String tagAttributValue = currrentOS == null ? "" : nodeTag.getAttribute(currrentOS);
		if(tagAttributValue.length() != 0)
			return tagAttributValue;
		NodeList tagNodeList = nodeTag.getChildNodes();
		// Otherwise the element must hold exactly one text child. An empty element, or one with
		// several or non-text children, gives null.
		if(tagNodeList.getLength() != 1)
			return null;
		node = tagNodeList.item(0);
		if(node.getNodeType() != Node.TEXT_NODE)
			return null;
		return node.getNodeValue();
  	}
  	
  	/**
     * Method used to set global information in a custom XML file
     * @param name	name of the information to set
     * @param value	value of the information to set 
     * @param root  xml element containing the information
     * @return true if the value is changed, false otherwise
     */
  	public static boolean setENOVIAWebProperty(String name, String value, org.w3c.dom.Element root){
  		String currrentOS = getOSInXML();
  		NodeList nodeTagList = root.getElementsByTagName(name); 
		if(nodeTagList.getLength() != 1)
			return false;
		Node node = nodeTagList.item(0);
		if(node.getNodeType() != Node.ELEMENT_NODE)
			return false;
		org.w3c.dom.Element nodeTag = (org.w3c.dom.Element) node;
		String tagAttributValue = currrentOS == null ? "" : nodeTag.getAttribute(currrentOS);
		// Refuses to write when a per-OS attribute exists, because the getter would keep returning
		// the attribute and ignore the new text.
		if(tagAttributValue.length() != 0)
			return false;
		NodeList tagNodeList = nodeTag.getChildNodes();
		if(tagNodeList.getLength() != 1)
			return false;
		node = tagNodeList.item(0);
		if(node.getNodeType() != Node.TEXT_NODE)
			return false;
		// Only an existing single text child is replaced, so an empty element cannot be set.
		node.setNodeValue(value);
		return true;
  	}

	/**
	 * Get the platform currently used by the viewer
	 */
    private static int getOS(){
    	// The result is cached after the first call. Concurrent first calls compute and store the
    	// same value.
    	if(OS != -1)
    		return OS;
    	
    	String os = System.getProperty("os.name");
    	// Checks run in this order and the first substring match wins.
    	if(os.toLowerCase().indexOf("windows") != -1)
    		OS = OS_WINDOWS;
    	else if(os.toLowerCase().indexOf("solaris") != -1 || os.toLowerCase().indexOf("sunos") != -1)
    		OS = OS_SOLARIS;
    	else if(os.toLowerCase().indexOf("hp-ux") != -1)
    		OS = OS_HPUX;
    	else if(os.toLowerCase().indexOf("aix") != -1)
    		OS = OS_AIX;
    	else if(os.toLowerCase().indexOf("irix") != -1)
    		OS = OS_IRIX;
    	else if(os.toLowerCase().indexOf("linux") != -1)
    		OS = OS_LINUX;
    	else{
    		// With an unknown OS every lookup below returns null, and getENOVIAWebProperty ignores
    		// per-OS attributes.
    		System.out.println("Unknown OS : " + os);
    		OS = OS_UNKNOWN;
    	}
    		
    	return OS;
    }

    /**
     * Return the extension to add/remove to get dll name from Native Interface name 
     */
    public static String getDllExtension(){
        switch(getOS()){
            case OS_WINDOWS: return ".dll";
            case OS_SOLARIS: return ".so";
            case OS_HPUX: return ".sl";
            case OS_AIX: return ".a";
            case OS_IRIX: return ".so";
            case OS_LINUX: return ".so";
            default: return null;
        }
    }
    
    /**
     * Return the string used to find the 'OS' directory
     */
    public static String getOSintern(){
    	switch(getOS()){
            // The Windows value carries a backslash and the others a slash, because the result is
            // appended directly to a path.
            case OS_WINDOWS: return "\\intel_a";
            case OS_SOLARIS: return "/solaris_a";
            case OS_HPUX: return "/hpux_b";
            case OS_AIX: return "/aix_a";
            case OS_IRIX: return "/irix_a";
            case OS_LINUX: return "/linux_a";
            default: return null;
        }
    }
    
    /**
     * Return the binaries name corresponding to the Native interface name 
     */
	public static String buildDllName(String baseName){
	    switch(getOS()){
	        // Example: "Foo" gives "Foo.dll" on Windows, "libFoo.so" on Linux and "libFoo.sl" on
	        // HP-UX.
	        case OS_WINDOWS: return baseName + getDllExtension();
	        case OS_SOLARIS: return "lib" + baseName + getDllExtension();
	        case OS_HPUX: return "lib" + baseName + getDllExtension();
	        case OS_AIX: return "lib" + baseName + getDllExtension();
	        case OS_IRIX: return "lib" + baseName + getDllExtension();
	        case OS_LINUX: return "lib" + baseName + getDllExtension();
	        default: return null;
	    }
	}
	
	/**
     * Return the extension to add/remove to get an executable name
     */
    public static String getExeExtension(){
        switch(getOS()){
            case OS_WINDOWS: return ".exe";
            case OS_SOLARIS: return "";
            case OS_HPUX: return "";
            case OS_AIX: return "";
            case OS_IRIX: return "";
            case OS_LINUX: return "";
            default: return null;
        }
    }
    
    /**
     * return true if the platform is windows, false otherwise
     */
    public static boolean isWindows(){
    	// Uses the path separator instead of os.name, so on an unrecognized platform this can
    	// disagree with getOS.
    	return File.separatorChar == '\\';
    }
    
    /**
     * return the OS (Operating System) currently used by the viewer, as named in the XML files
     */
    public static String getOSInXML(){
    	// These names are the attribute names looked up by getENOVIAWebProperty.
    	switch(getOS()){
    		case OS_WINDOWS: return "INTEL";
    		case OS_SOLARIS: return "SUNOS";
    		case OS_HPUX: return "HPUX";
    		case OS_AIX: return "AIX";
    		case OS_IRIX: return "IRIX";
    		case OS_LINUX: return "LINUX";
    		default: return null;
    	}
    }

}
