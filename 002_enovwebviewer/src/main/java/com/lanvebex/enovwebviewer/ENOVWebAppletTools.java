package com.lanvebex.enovwebviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for reading files or URLs and for mapping the running OS to library names,
 * extensions and XML attribute names.
 */
public class ENOVWebAppletTools {

    private static final int OS_UNKNOWN = 0;
    private static final int OS_WINDOWS = 1;
    private static final int OS_SOLARIS = 2;
    private static final int OS_HPUX    = 3;
    private static final int OS_AIX     = 4;
    private static final int OS_IRIX    = 5;
    
    /**
     * Cached result of getOS. -1 means the OS has not been detected yet; every OS_ constant is 0
     * or more.
     */
    private static int OS = -1;

    /**
     * Get file as a string
     *
     * @param  fileName  File path
     * @param  rootFolder ENOVIA Web Viewer root folder
     * @param  convert     Replace '/' in filename by \\ on windows
     * @return File content as a string, or null if empty or unreadable
     */
    public static String getFileStringContent(String fileName, String rootFolder, boolean convert) {
        String result = null;
        byte content[] = null;
                
        content = getFileByteContent(fileName, rootFolder, convert);
        // An empty file gives null, not "", so callers cannot tell an empty file from an
        // unreadable one.
        if (content == null || content.length == 0)
            return null;

        // The bytes are decoded with the platform default charset.
        result = new String(content);
        
        return result;
    }

    /**
     * Get file as byte array
     *
     * @param  fileName  File path
     * @param  rootFolder ENOVIA Web Viewer root folder
     * @param  convert     Replace '/' in filename by \\ on windows
     * @return Byte array of the file
     */
    public static byte[] getFileByteContent(String fileName, String rootFolder, boolean convert) {
        ByteArrayOutputStream outputStream = null;
        byte buffer[] = new byte[8192];
        String realFileName = fileName;
        
        // Slashes are converted only where the file separator is a backslash; with convert false
        // the name is used as given.
        if (convert && File.separatorChar == '\\') {
            realFileName = fileName.replace('/', '\\');
        }
        
        // if filename contains a . at the begining, concatenate it with the root dir
        if (realFileName.startsWith("."))
            realFileName = rootFolder + realFileName;
        
        // The lowercased copy is used only to test the scheme; the URL keeps its original case.
        String test = realFileName.toLowerCase();
        if (test.startsWith("http://") || test.startsWith("https://")) {
            ENOVWebHttpRequest httpClient = new ENOVWebHttpRequest();
            return httpClient.getFile(realFileName);
        }
        
        outputStream = new ByteArrayOutputStream();        
        try (FileInputStream inputStream = new FileInputStream(realFileName)) {
            // Get file content
            int nbr = inputStream.read(buffer);
            while (nbr != -1) {
                outputStream.write(buffer, 0, nbr);
                nbr = inputStream.read(buffer);
            }
        }
        catch(IOException e) {
            System.out.println("Error : getFileByteContent - Unable to read the file");
            e.printStackTrace();
            // Any read error discards the partial content and gives null.
            return null;
        }
        return outputStream.toByteArray();
    }

    /**
     * Getting ENOVIA Web Viewer properties from XML
     *
     * @param tag   Tag name of the property
     * @param root  Root dom element where to find TAG.
     * @return Property value
     */
    public static String getENOVIAWebProperty(String tag, Element root) {
        // An attribute named after the OS overrides the text content. With an unknown OS (null)
        // only the text content is used.
        String describedOS = getOSInXML();
        NodeList list = root.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants. No match and several matches both give
        // null.
        if (list.getLength() != 1)
           return null;
        
        Node element = list.item(0);
        if (element.getNodeType() != Node.ELEMENT_NODE)
            return null;

        Element elmt = (Element)element;
        // getAttribute gives "" for a missing attribute, so an empty attribute also falls back to
        // the text content.
        String s = describedOS == null ? "" : elmt.getAttribute(describedOS);
        if (s.length() != 0)
            return s;
  
        NodeList contentList = elmt.getChildNodes();
        // Only a single text child is accepted. <TAG>abc</TAG> gives "abc"; an empty element or
        // text mixed with a comment gives null.
        if (contentList.getLength() != 1)
            return null;
            
        Node content = contentList.item(0);
        if (content.getNodeType() != Node.TEXT_NODE)
            return null;

        return content.getNodeValue();   
    }

    /**
     * The result is cached. os.name is matched case-insensitively and the first match wins, so
     * "SunOS" maps to OS_SOLARIS.
     */
    private static int getOS() {
        if (OS != -1)
            return OS;

        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().indexOf("windows") != -1)
            OS = OS_WINDOWS;
        else if (osName.toLowerCase().indexOf("solaris") != -1  || osName.toLowerCase().indexOf("sunos") != -1)
            OS = OS_SOLARIS;
        else if (osName.toLowerCase().indexOf("hp-ux") != -1)
            OS = OS_HPUX;
        else if (osName.toLowerCase().indexOf("aix") != -1)
            OS = OS_AIX;
        else if (osName.toLowerCase().indexOf("irix") != -1)
            OS = OS_IRIX;
        else {
            // Printed only once, because the result is cached.
            System.out.println("Unknown OS : " + osName);
            OS = OS_UNKNOWN;
        }
        
        return OS;
    }
    
    /**
     * @return Shared library extension on current OS
     */
    public static String getDllExtension() {
        switch (getOS()) {
            case OS_WINDOWS :
                return ".dll";
                
            case OS_IRIX :
            case OS_SOLARIS :
                return ".so";
            
            case OS_HPUX :
                return ".sl";

            case OS_AIX :
                return ".a";
                        
            case OS_UNKNOWN :
            default :
                return null;
        }
    }

    /**
     * @return Operating system name used for ENOVIA Web Viewer database
     */
    public static String getOSintern() {
        switch (getOS()) {
            case OS_WINDOWS :
                // Windows gives "", not null, so null only ever means an unknown OS.
                return "";
                
            case OS_HPUX :
                return "/hpux_b";
            
            case OS_AIX :
                return "/aix_a";
                
            case OS_IRIX :
                return "/irix_a";
                
            case OS_SOLARIS :
                return "/solaris_a";
            
            case OS_UNKNOWN :
            default :
                return null;
        }
    }

    /**
     * @return Shared library file name on current OS
     */
    public static String buildDllName(String librairy) {
        // For "foo" this gives "libfoo.so" on Solaris and "foo.dll" on Windows. An unknown OS
        // gives null.
        switch (getOS()) {
            case OS_HPUX :
            case OS_AIX :
            case OS_IRIX :
            case OS_SOLARIS :
                return "lib" + librairy + getDllExtension() ;
                
            case OS_WINDOWS :
                return librairy + getDllExtension();
            
            case OS_UNKNOWN :
            default :
                return null;
        }
    }

    /**
     * @return Executable extension on current OS
     */
    public static String getExeExtension() {
         switch (getOS()) {
             case OS_WINDOWS :
                 return ".exe";
                 
             case OS_AIX :
             case OS_IRIX :
             case OS_SOLARIS :
             case OS_HPUX :
                 // The Unix variants give "", while an unknown OS gives null.
                 return "";
                                            
             case OS_UNKNOWN :
             default :
                 return null;
         }
    }

    /**
     * @return Return true if operating system is windows
     */
    public static boolean isWindows() {
        // This is decided by File.separatorChar, independently of the os.name check in getOS.
        return (File.separatorChar == '\\' );
    }

    /**
     * @return Operating system name used as attribute in XML properties
     */
    public static String getOSInXML() {
        switch (getOS()) {
            case OS_WINDOWS :
                // These names are the attribute names looked up by getENOVIAWebProperty.
                return "INTEL";
                
            case OS_HPUX :
                return "HPUX";
            
            case OS_AIX :
                return "AIX";
                
            case OS_IRIX :
                return "IRIX";
            case OS_SOLARIS :
                return "SUNOS";
            
            case OS_UNKNOWN :
            default :
                return null;
        }

    }

}
