package com.lanvebex.enovwebviewer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs jars from the server archive into rootFolder after a signature check. It also collects
 * the libraries and bitmap counts and follows the Prereq.ini chains.
 */
public class ENOVWebJarLoader {
	
    private ENOVWebBaseViewer baseViewer;
    private List              prereqList;
    private List              dllList;
    private int               bmpNumber = 0;
    /**
     * Both checkSignature and extractFile use this buffer, so one instance must not install two
     * jars at once.
     */
    private byte[] internalBuffer = new byte[8192];
    
    public ENOVWebJarLoader(ENOVWebBaseViewer baseViewer) {
        this.baseViewer = baseViewer;
        prereqList = new ArrayList();
        dllList = new ArrayList();
    }

    /* 
     * Checking if jar file is signed by a trusted certificate.
     * 
     * @param jarFileName  name of the jar to be checked.
     *
     * @return true if  permission are OK
     */

    public boolean checkSignature(String jarFileName) 
    {
        JarFile jarFile = null;
        Enumeration entries = null;

        // Opening jar

        try {
            jarFile = new JarFile(jarFileName);
        }
        catch (IOException e) {
            System.out.println("Unable to open " + jarFileName);
            e.printStackTrace();
            return false;
        }

        //checking for the number of entries.
        //If there is no entries in the jar file, the file is considered safe

        entries = jarFile.entries();
        if (!entries.hasMoreElements()) {
            System.out.println("JarFile : " + jarFileName + " is empty");
            closeJar(jarFile);
            return true;
        }
        
        JarEntry entry = null;
        Certificate[] certs = null;

        boolean unsignedEntry = false;

        //looking for a signed entry, and for a file that would be installed unsigned
        
        while (entries.hasMoreElements()) {
            
            //Reading jar entry

            JarEntry currentEntry = (JarEntry)entries.nextElement();
            if (currentEntry == null) {
                closeJar(jarFile);
                return false;
            }

            InputStream is = null;
            try {
                is = jarFile.getInputStream(currentEntry);
                while (is.read(internalBuffer) != -1);
                is.close();
            }
            catch(Exception e) {
                System.out.println("Error occured while reading entry "
                                           + currentEntry.getName() + " in : " + jarFileName);
                closeJar(jarFile);
                return false;
            }

            //checking if entry is signed

            Certificate[] entryCerts = currentEntry.getCertificates();
            if ((entryCerts != null) && (entryCerts.length != 0)) {
                // Only the certificates of the first signed entry are kept and used for the
                // CodeSource.
                if (entry == null) {
                    entry = currentEntry;
                    certs = entryCerts;
                }
            }
            else if (!currentEntry.isDirectory() && currentEntry.getName().toLowerCase().indexOf("meta-inf") == -1)
                unsignedEntry = true;
        }
        
        closeJar(jarFile);
            
        //if system property "ODTTestJarLoader" is set, all code is allowed to run.

        if (System.getProperty("ODTTestJarLoader") != null 
            || baseViewer.useFlag == 4 
            || baseViewer.useFlag == 5) {
            return true;
        }
        
       //Testing if file is signed. If it is not signed we return false. We can't go further
        
        if ((entry == null) || (certs == null) || (certs.length == 0) || unsignedEntry) {
            System.out.println("No certificate available in " + jarFileName);
            System.out.println("The JAR may be unsigned");
            return false;
        }

        
        //the file is signed. Now we check if all permissions are granted
        
        String URLName = jarFileName;

        // "C:\a\b.jar" becomes "file:/C:/a/b.jar", and "/opt/b.jar" becomes "file:/opt/b.jar".
        if (File.separatorChar=='\\') {
            URLName = URLName.replace('\\','/');
            URLName = "file:/"+URLName;
        }
        else
            URLName = "file:"+URLName;

        URL thisURL = null;
        CodeSource source = null;
        try {
            thisURL = new URL(URLName);
            source = new CodeSource(thisURL, certs);            
        }
        catch (MalformedURLException me) {
            System.out.println("Error while creating URL for : " + URLName);
            me.printStackTrace();
            return false;
        }
        
        
        //Checks whether `codesource` has been granted *AllPermission.
        
        Class trustDecider = null;
        Method method;

        try
        {
            //Looking for TrustDecider class in order to call isAllPermissionGranted method.
            //Both known package names are tried.
        
            try {
                // The class is reached by reflection under two package names. If neither exists,
                // the second lookup's exception ends in the catch below and gives false.
                trustDecider = Class.forName("sun.plugin.security.TrustDecider");
            }
            catch (ClassNotFoundException e) {
                  trustDecider = Class.forName("com.sun.deploy.security.TrustDecider");
            }

            method = trustDecider.getMethod("isAllPermissionGranted", new Class[] { source.getClass() });         
            return ((Boolean)method.invoke(null, new Object[] { source })).booleanValue();
        }
        catch (ClassNotFoundException e) {
            System.out.println("Unable to find class : sun.plugin.security.TrustDecider");
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            System.out.println("Unable to find method : isAllPermissionGranted");
            e.printStackTrace();
        }
        catch (Exception e) {
            System.out.println("Error while checking signature of " + jarFileName);
            e.printStackTrace();
        }
        // Every lookup or invocation failure denies installation.
        return false;
    }

    /**
     * Closing the jar file opened to check its signature
     *
     * @param jarFile  jar file to be closed
     */

    private void closeJar(JarFile jarFile) {
        try {
            jarFile.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installing a jar. The idea is to extract all files from the jar, except those in META-INF directory
     *
     * @param jarName Jar file name
     * @return true if jar is installed with success
     */

    public boolean loadJar(String jarName) {

        System.out.println("loadJar : " + jarName);
        // Installation runs only when useFlag is 0, 4 or 5, or when the ODTTestJarLoader property
        // is set.
        if (baseViewer.useFlag != 0
            && baseViewer.useFlag != 4               
            && baseViewer.useFlag != 5
            && System.getProperty("ODTTestJarLoader") == null) {
            System.out.println("-> skipped");
            return false;
        }

        ENOVWebLoadingBox.show();

        //build complete jar name
        
        String libName = jarName;
      	if (!libName.toLowerCase().endsWith(".jar")) {
            libName = libName + ".jar";
        }
 
        //destroying old lists
        
        prereqList.clear();
        dllList.clear();
        bmpNumber = 0;
       
        // The lists were reset above, so getLibrariesToLoad and getNbrBmp reflect only this call.
        boolean retour = loadOneJar(libName);
 	            
        //installing prereq.ini files listed, with those of the prereq jars
        
        int ii;
        // size() is read again on each pass because iteratePrereq, through loadOneJar, appends
        // more Prereq.ini files. The loop ends once no new ones are added.
        for (ii = 0; retour && ii < prereqList.size(); ii++) {	
            retour = iteratePrereq((String)prereqList.get(ii));
            if (!retour) {
                ENOVWebLoadingBox.hide();
                return retour;
            }
        }

        // The loading box is hidden on both return paths after show().
        ENOVWebLoadingBox.hide();
        return retour;
    }

    /** 
     * returning name of installed dll not loaded
     *
     * @return a list of string containing name of dll.
      */
 
   public List getLibrariesToLoad() {
       return dllList;
    }
 
    /** 
     * returning number of bitmaps installed
     *
     * @return bmpNumber 
     */
  
    public int getNbrBmp() {
        return bmpNumber;
    }

    /**
     * Iterating Prereq.ini files to find names of the jar to install. The jar are only installed if not all the dll contained in it are already installed.
     *
     * @param prereqFileName   Prereq.ini file name
     * @return true if operation succeded
     */

    private boolean iteratePrereq(String prereqFileName) {
        boolean installed = true;

        try (BufferedReader reader = new BufferedReader(new FileReader(prereqFileName))) {
            boolean write = false;
            String line;

            line = reader.readLine();
            String localLibName = "";

            // A "[name]" line starts a section for name + ".jar". Following lines that contain a
            // dot are file names under code/bin. The first missing file installs the section's
            // jar, and the rest of that section is skipped. Lines before any section use an empty
            // jar name.
            while (line != null && installed) {		 
                if (line.startsWith("[") && line.endsWith("]")) {
                    localLibName = line.substring(1, line.length() - 1) + ".jar";
                    write = false;
                }
                else if (!write && line.indexOf(".") != -1) {
                    File file = new File(baseViewer.rootFolder + File.separator + "code" + File.separator + "bin" + File.separator + line);
                    if (!file.isFile()) {  
                        installed = loadOneJar(localLibName);
                        write = true;
                    }
                }
                line = reader.readLine();
            }
        }
        catch	(Exception e){
            e.printStackTrace();
            installed = false;
        }
        (new File(prereqFileName)).delete();
        return installed;
    }

    /* 
     * Extracting a file from Jar file
     *
     * @param zippedFile Jar file
     * @param entry  entry to be extracted
     * @param fileName  name of the file to be created
     *
     * @return true if installation succeded
     */

    private boolean extractFile(ZipFile zippedFile, ZipEntry entry, String fileName) {
        try {
            // the file has to stay in the root folder
            if (!new File(fileName).getCanonicalPath().startsWith(new File(baseViewer.rootFolder).getCanonicalPath() + File.separator))
                return false;

            // An existing file is left as it is and counts as extracted, so reinstalling never
            // overwrites.
            if (new File(fileName).isFile())
                return true;
            
            int iter = fileName.lastIndexOf(File.separator);
            
            // A name with no separator has no directory to create, so it is rejected.
            if (iter == -1)
                return false;
            
            String dir = fileName.substring(0, iter);

            File file = new File(dir);
            
            if (!file.isDirectory() && !file.mkdirs()) {
                return false;
            }
            int bufSize = 8 * 1024; 
            try (BufferedInputStream zipIn = new BufferedInputStream(zippedFile.getInputStream(entry), bufSize);
                 FileOutputStream fos = new FileOutputStream(fileName)) {
            
                int currentByte = zipIn.read(internalBuffer);
            
                while (currentByte > -1) {
                    fos.write(internalBuffer, 0, currentByte);
                    currentByte = zipIn.read(internalBuffer);
                }
            }
            catch (IOException e) {
                // a partial file would be taken as extracted
                new File(fileName).delete();
                throw e;
            }
            
            // If Unix, change file mode in order to have execut rights
            
            if (!ENOVWebAppletTools.isWindows()) {
                try	{
                    // Mode 744 gives the owner full rights and everyone else read. Any chmod
                    // failure is only printed, and the file still counts as extracted.
                    Process p = Runtime.getRuntime().exec(new String[] { "chmod", "744", fileName });
                    p.waitFor();
                    InputStream inputStream	= p.getErrorStream();
	            				
                    try	{
                        inputStream.read();
                        inputStream.close();
                    }
                    catch (Exception e)	{
                        e.printStackTrace();
                    }
            				
                    inputStream	= p.getInputStream();
            				
                    try {
                        inputStream.read();
                        inputStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

     /**
      * Installing a jarfile in the root folder. The algorithme extracts all files from the jar, except those in META-INF directory
      *
      * @param jarFileName jar to be installed
      * @return true if all operations succeded, false on error            
      */

    private boolean loadOneJar(String jarFileName) {
        String entryName = null ;
        // The archive prefix is joined directly to the jar name, so it must end with a separator
        // or '/'.
        String fileName = baseViewer.propENOVIAWebServerArchive + jarFileName;
	boolean delete = false;

        System.out.println("-> loading " + fileName);            
        String test = fileName.toLowerCase();
        
        if (test.startsWith("http://") || test.startsWith("https://")) {
            ENOVWebHttpRequest httpClient = new ENOVWebHttpRequest();

            byte[] content = httpClient.getFile(fileName);
            if (content == null) {
                System.out.println("-> failed");
                return false;
            }

            Random generator = new Random();
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = new Date();
            int random = generator.nextInt();
            
            // The temporary name looks like "Plugin.<yyyyMMddHHmmss>.<int>.jar", and the int may
            // be negative. If code/temp does not exist, the write fails and the install gives
            // false.
            String newFileName = baseViewer.rootFolder + File.separator 
                + "code" + File.separator + "temp" + File.separator
                + "Plugin." + dateFormat.format(now) + "." + random + ".jar";         

            try {
                FileOutputStream fos = new FileOutputStream(newFileName);
                fos.write(content);
                fos.close();
                
                delete = true;
                fileName = newFileName;
            }
            catch (Exception e) {
                System.out.println("-> failed");
                e.printStackTrace();
                return false;
            }
        }
              
        // Only a downloaded copy is deleted on rejection; delete stays false for a local archive.
        if (!checkSignature(fileName)) {
            System.out.println("-> failed");
            System.out.println("Unable to get permission to install " + fileName);            
            if (delete)
                (new File(fileName)).delete();
            return false;
        }

        try (ZipFile zippedFile = new ZipFile(fileName)) {
            Enumeration enumeration = zippedFile.entries() ;
            ZipEntry entry;
            boolean retour = true;
            
            // Extraction stops at the first failure, and files already extracted stay in place.
            while(enumeration.hasMoreElements() && retour) {
                entry =  (ZipEntry)enumeration.nextElement() ;
                if (!entry.isDirectory()) {
                    entryName = entry.getName() ;
                    if (entryName.toLowerCase().indexOf("meta-inf") == -1) {
                        // ZIP names use '/'. They are converted so the separator tests in
                        // extractFile match on Windows.
                        if (ENOVWebAppletTools.isWindows())
                            entryName = entryName.replace('/', '\\');
                        
                        
                        // Extracting prereq file in a temporary folder
                        
                        if (entryName.equalsIgnoreCase("Prereq.ini")) {
                            Random generator = new Random();
                            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date now = new Date();
                            int random = generator.nextInt();
                            
                            String prereqFileName = baseViewer.rootFolder +File.separator +"code" +File.separator + "temp" + File.separator + "Prereq." + dateFormat.format(now) + "." + random + ".ini";
                            
                            retour = extractFile(zippedFile, entry, prereqFileName);
                            if (retour)
                                prereqList.add(prereqFileName);
                        }
                        else {
                            String destName = baseViewer.rootFolder + File.separator +entryName;
                            retour = extractFile(zippedFile, entry, destName);
                            
                            // The count includes bitmaps that were already present, since
                            // extractFile gives true for them.
                            if (destName.toLowerCase().endsWith(".bmp"))
                                bmpNumber++;

                            // Libraries already present are listed as well. With an unknown OS, no
                            // library is recorded.
                            if (retour && ENOVWebAppletTools.getDllExtension() != null && destName.toLowerCase().endsWith(ENOVWebAppletTools.getDllExtension())) {
                                dllList.add(destName);
                            }
                        }
                    }
                }
            }

            if (!retour) {
                System.out.println("-> failed");
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (delete)
                (new File(fileName)).delete();
            System.out.println("-> failed");
            return false;
        }

        if (delete)
            (new File(fileName)).delete();

        //creating a flag file

        String jarNameWithoutExt = jarFileName;
        // "foo.jar" gives the flag file code/bin/Archive_foo. If the flag cannot be created, the
        // install still counts as successful.
        if (jarNameWithoutExt.toLowerCase().endsWith(".jar"))
            jarNameWithoutExt = jarNameWithoutExt.substring(0, jarNameWithoutExt.length() - 4);

        String localArchiveFileName = baseViewer.rootFolder + File.separator + "code" + File.separator + "bin" + File.separator + "Archive_" + jarNameWithoutExt;
        File file = new File(localArchiveFileName);
        try {
            file.createNewFile();
        }
        catch (Exception e) {
            System.out.println("Unable to create flag file for " + jarFileName);            
        }

        return true;
    }
}
