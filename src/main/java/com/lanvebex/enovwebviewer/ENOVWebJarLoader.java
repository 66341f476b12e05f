/*
 * Installs jar archives under the viewer's root folder: each jar is downloaded over HTTP(S) or
 * read from a file URI, its signature is checked, and its entries are extracted to disk. loadJar
 * resets the per-run state, loads the requested jar through loadOneJar, then walks each Prereq.ini
 * list that extraction queued, loading further jars whose listed files are missing. loadOneJar,
 * checkSignature and extractFile share internalBuffer and the prereqList, dllList and bmpNumber
 * state, which callers read through getLibrariesToLoad and getNbrBmp after loadJar returns. A
 * marker file named Archive_<jar> in code/bin records a finished install, so later runs skip that
 * jar.
 */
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
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;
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

public class ENOVWebJarLoader {
	
	/**
	 * Supplies useFlag, rootFolder and propENOVIAWebServerArchive, which decide whether loading
	 * and verification happen and where files go.
	 */
	private ENOVWebBaseViewer baseViewer;
	
	/**
	 * Paths of the Prereq.ini copies extracted into code/temp during the current loadJar run, in
	 * extraction order.
	 */
	private List prereqList;
	
	/**
	 * Paths of extracted files whose name ends in the platform library extension; only successful
	 * extractions are added.
	 */
	private List dllList;
	
	private int bmpNumber = 0;
	
	/**
	 * One 8 KB buffer reused by checkSignature and extractFile, so two loads on the same instance
	 * must not run at once.
	 */
	private byte[] internalBuffer;
	
	public ENOVWebJarLoader(ENOVWebBaseViewer baseViewer){
		this.baseViewer = baseViewer;
		internalBuffer = new byte[8192];
		prereqList = new ArrayList();
		dllList = new ArrayList();
	}
	
	/**
	 * Check if the signature of the jar file is valid 
	 */
	public boolean checkSignature(String jarPath){
		
		JarFile jarFile = null;
		
		try {
			jarFile = new JarFile(jarPath);
		} catch (IOException e) {
			System.out.println("Unable to open " + jarPath);
			e.printStackTrace();
			return false;
		}
		
		// An archive with no entries at all is accepted as valid without any certificate check.
		Enumeration iter = jarFile.entries();
		
		if(!iter.hasMoreElements()){
			System.out.println("JarFile : " + jarPath + " is empty");
			closeJar(jarFile);
			return true;
		}

		JarEntry signedEntry = null;
		Certificate[] certificates = null;
		boolean unsignedEntry = false;
		while (iter.hasMoreElements()) {
			JarEntry currentEntry = (JarEntry) iter.nextElement();
			if (currentEntry == null) {
				closeJar(jarFile);
				return false;
			}
			// the entry has to be read completely before its certificates are available
			try {
				InputStream is = jarFile.getInputStream(currentEntry);
				while (true) {
					if (is.read(internalBuffer) == -1) {
						break;
					}
				}
				is.close();
			} catch (Exception e) {
				System.out.println("Error occured while reading entry "
						+ currentEntry.getName() + " in : " + jarPath);
				closeJar(jarFile);
				return false;
			}
			
			// every file that is installed has to be signed
			Certificate[] entryCertificates = currentEntry.getCertificates();
			if(entryCertificates != null && entryCertificates.length != 0) {
				// Only the first signed entry's certificates are kept; they are the ones later
				// wrapped in the CodeSource.
				if(signedEntry == null) {
					signedEntry = currentEntry;
					certificates = entryCertificates;
				}
			}
			else if(!currentEntry.isDirectory() && currentEntry.getName().toLowerCase().indexOf("meta-inf") == -1)
				unsignedEntry = true;
		}
		
		closeJar(jarFile);
		
		// The bypass is tested only after every entry has been read, so a jar with an unreadable
		// entry still fails even in test or useFlag 4/5 mode.
		boolean skipVerification = System.getProperty("ODTTestJarLoader") != null
		|| baseViewer.useFlag == 4
		|| baseViewer.useFlag == 5;
		
		if(skipVerification){
			return true;
		}
		
		// Fails when no entry carries certificates or when any regular file outside META-INF is
		// unsigned.
		if (signedEntry == null || certificates == null || certificates.length == 0 || unsignedEntry) {
			System.out.println("No certificate available in " + jarPath);
			System.out.println("The JAR may be unsigned");
			return false;
		}
		
		URL jarURL = null;
		CodeSource codeSource = null;
		try {
			jarURL = new File(jarPath).toURL();
			codeSource = new CodeSource(jarURL, certificates);
		} catch (MalformedURLException e) {
			System.out.println("Error while creating URL for : " + jarPath);
			e.printStackTrace();
			return false;
		}
		
		try {
			// TrustDecider is looked up by reflection; if the sun.plugin class is absent the
			// com.sun.deploy class is tried, and any other failure falls through to return false.
			Class javaClass = Class.forName("sun.plugin.security.TrustDecider");
			Method method = javaClass.getMethod("isAllPermissionGranted", new Class[] {codeSource.getClass()});
			return ((Boolean)method.invoke(null, new Object[] { codeSource })).booleanValue();
		}
		catch(ClassNotFoundException e) {
			try {
				Class javaClass = Class.forName("com.sun.deploy.security.TrustDecider");
				Method method = javaClass.getMethod("isAllPermissionGranted", new Class[] {codeSource.getClass()});
				return ((Boolean)method.invoke(null, new Object[] { codeSource })).booleanValue();
			}
			catch(ClassNotFoundException f){
				System.out.println("Unable to find class : sun.plugin.security.TrustDecider");
				f.printStackTrace();
			}
			catch(NoSuchMethodException f){
				System.out.println("Unable to find method : isAllPermissionGranted");
				f.printStackTrace();
			}
			catch(Exception f){
				System.out.println("Error while checking signature of " + jarPath);
				f.printStackTrace();
			}
		}
		catch(NoSuchMethodException f){
			System.out.println("Unable to find method : isAllPermissionGranted");
			f.printStackTrace();
		}
		catch(Exception f){
			System.out.println("Error while checking signature of " + jarPath);
			f.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * close the jar file opened to check its signature
	 */
	private void closeJar(JarFile jarFile){
		try {
			jarFile.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * load the Jar file
	 */
	public boolean loadJar(String jarName){

		System.out.println("loadJar : " + jarName);
		
		// Only useFlag 0, 4 or 5, or the ODTTestJarLoader system property, allows installation;
		// other modes report failure without touching the disk.
		if(baseViewer.useFlag != 0 && baseViewer.useFlag != 4
		&& baseViewer.useFlag != 5 && System.getProperty("ODTTestJarLoader") == null){
			
			System.out.println("-> skipped");
			
			return false;
		}
		
		ENOVWebLoadingBox.show();
		
		String newJarName = jarName;
		if(!newJarName.toLowerCase().endsWith(".jar"))
			newJarName += ".jar";
		
		// Per-run state is reset here so getLibrariesToLoad and getNbrBmp describe only this
		// call's jars.
		prereqList.clear();
		dllList.clear();
		bmpNumber = 0;
		boolean isLoadedAndSetup =  loadOneJar(newJarName);
		
		//prereq.ini file processing, including the lists of the prereq jars
		for(int i = 0; isLoadedAndSetup && i < prereqList.size(); i++){ 
			isLoadedAndSetup = iteratePrereq((String)prereqList.get(i));
			if(!isLoadedAndSetup){
				ENOVWebLoadingBox.hide();
				return isLoadedAndSetup;
			}
		}
		
		ENOVWebLoadingBox.hide();
		
		return isLoadedAndSetup;
	}
	
	/**
	 * return list of libraries to be loaded
	 */
	public List getLibrariesToLoad(){
		return dllList;
	}
	
	/**
	 * return the number of BMP
	 */
	public int getNbrBmp(){
		return bmpNumber;
	}
	
	/**
	 * Process the prereq.ini file and load each listed jar whose files are missing
	 */
	private boolean iteratePrereq(String listPath){
		
		boolean loaded = true;
		try(BufferedReader reader = new BufferedReader(new FileReader(listPath))){
			String tmp = reader.readLine();
			String nextJar = "";
			boolean erased = false;

			// Reading stops as soon as a prereq jar fails, and the result is returned as false.
			while(tmp != null && loaded){
				if(tmp.startsWith("[") && tmp.endsWith("]")){
					nextJar = tmp.substring(1, tmp.length()-1) + ".jar";
					erased = false;
				}
				else{
					if (!erased && tmp.indexOf(".") != -1){
						File f = new File(baseViewer.rootFolder + File.separator + "code" + File.separator + "bin" + File.separator + tmp);
						if(!f.isFile()){
							erased = true;
							loaded = loadOneJar(nextJar);
						}
					}
				}
				tmp = reader.readLine();
			}
		}
		catch(Exception e){
			e.printStackTrace();			
			loaded = false;
		}
		
		// The temporary list file is deleted whether processing succeeded or not.
		new File(listPath).delete();
		
		return loaded;
		
	}
	
	/**
	 * extract the desired file from the jar 
	 */
	private boolean extractFile(ZipFile jarFile, ZipEntry inJarEntry, String extractPath){
		
		try{
			// Targets that ENOVWebBaseViewer.isInsideFolder rejects for rootFolder are refused,
			// which makes the whole jar fail.
			if (!ENOVWebBaseViewer.isInsideFolder(baseViewer.rootFolder, extractPath))
				return false;
			// An already present file is kept as is and counts as success, so reinstalling a jar
			// never overwrites existing files.
			if (new File(extractPath).isFile())
				return true;
			// A path without a separator has no parent directory to create and is treated as a
			// failure.
			int lastSlashIO = extractPath.lastIndexOf(File.separator);
			if(lastSlashIO == -1)
				return false;
			String directory = extractPath.substring(0, lastSlashIO);
			File f = new File(directory);
			if (!f.isDirectory() && !f.mkdirs())
    			return false;
        	
			try(BufferedInputStream bis = new BufferedInputStream(jarFile.getInputStream(inJarEntry),8192);
				FileOutputStream fos = new FileOutputStream(extractPath)){
				int nbRead = bis.read(internalBuffer);
				while(nbRead > -1){
					fos.write(internalBuffer, 0, nbRead);
					nbRead = bis.read(internalBuffer);
				}
			}
			catch(IOException e){
				// no partial file, that would be taken as extracted next time
				new File(extractPath).delete();
				throw e;
			}
			
			if (!ENOVWebAppletTools.isWindows()) {
				try {
					// On non-Windows hosts extracted files get mode 744 so the owner can execute
					// libraries and tools; chmod failures are only printed and do not fail the
					// extraction.
					Process process = Runtime.getRuntime().exec(new String[] { "chmod", "744", extractPath }); 
					process.waitFor();
					InputStream is = process.getErrorStream();
	                try
	                {
	                    is.read();
	                    is.close();
	                }catch(Exception ex){ex.printStackTrace();}
					is = process.getInputStream();
	                try
	                {
	                    is.read();
	                    is.close();
	                }catch(Exception ex){ex.printStackTrace();}
				}catch(Exception e){e.printStackTrace();}

			}
			
			return true;
        }
		catch(Exception e){
        	e.printStackTrace();
        }
		
		return false;
	}
	
	/**
	 * load one Jar to the desired location
	 */
	private boolean loadOneJar(String jarName){
		
		// For example "Viewer.jar" gives the marker name "Archive_Viewer"; when that marker
		// already exists the jar is considered installed and nothing is fetched.
		String archiveName = "Archive_" + (jarName.toLowerCase().endsWith(".jar") ? jarName.substring(0,jarName.length()-4) : jarName);
		
		File archiveFile = new File(baseViewer.rootFolder + File.separator + "code" + File.separator + "bin" + File.separator + archiveName);
		boolean archiveFileExist = false; 
		try{
			archiveFileExist = archiveFile.exists();
		}
		catch(Exception e){
			//should not occur
		}
		if(archiveFileExist)
			return true;
		
		//Deternine LocalUrl to load this jar
		String sJarUrlLocal = null;
		URI sJarLogicalPath = baseViewer.propENOVIAWebServerArchive.resolve(jarName);
		System.out.println("-> loading " + sJarLogicalPath.toString());

		boolean bRemoveTempJarWhenFinished = false;

		// Downloaded jars are written to code/temp under a timestamp-plus-random name so
		// concurrent or repeated downloads do not clash, and the copy is deleted once processing
		// ends.
		if ("http".equalsIgnoreCase(sJarLogicalPath.getScheme()) || "https".equalsIgnoreCase(sJarLogicalPath.getScheme())) {
			ENOVWebHttpRequest req = new ENOVWebHttpRequest();
			byte[] jarContent = req.getFile(sJarLogicalPath.toString());
			if(jarContent == null){
				System.out.println("-> failed");
				return false;
			}
	        bRemoveTempJarWhenFinished = true;
	        
	        //Move DowloadJar to local
			Random random = new Random();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        Date now = new Date();
		    int number = random.nextInt();
		    sJarUrlLocal = baseViewer.rootFolder + File.separator + "code" + File.separator + "temp" + File.separator + "Plugin." + dateFormat.format(now) + "." + number + ".jar";
	        try 
	        {
	        	FileOutputStream fos = new FileOutputStream(sJarUrlLocal);
	        	fos.write(jarContent);
	        	fos.close();
	        }catch(Exception ex){
		    	System.out.println("-> failed");
		    	ex.printStackTrace();
	            return false;
	        }
		}
		else if ("file".equalsIgnoreCase(sJarLogicalPath.getScheme())) {
			sJarUrlLocal = new File(sJarLogicalPath).getAbsolutePath();
		}
		// A downloaded jar that fails verification is removed before returning; a file-scheme jar
		// is left in place.
		if(!checkSignature(sJarUrlLocal)){
			System.out.println("-> failed");
			System.out.println("Unable to get permission to install " + sJarUrlLocal);
			if(bRemoveTempJarWhenFinished){
				new File(sJarUrlLocal).delete();
			}
			return false;
		}

		
		try(ZipFile jarFile = new ZipFile(sJarUrlLocal)){
			Enumeration entries = jarFile.entries();
			boolean ok = true;

			while (entries.hasMoreElements() && ok) {
				ZipEntry inJarEntry = (ZipEntry) entries.nextElement();

				if (!inJarEntry.isDirectory()) {
					String entryName = inJarEntry.getName();
					if (entryName.toLowerCase().indexOf("meta-inf") == -1) {
						// Jar entries always use '/', so on Windows they are converted to build a
						// native path under rootFolder.
						if (ENOVWebAppletTools.isWindows()) {
							entryName = entryName.replace('/', '\\');
						}
						// Prereq.ini is not installed under rootFolder; it gets a unique temp name
						// and is queued for loadJar to process after this jar.
						if (entryName.equalsIgnoreCase("Prereq.ini")) {
							Random random = new Random();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					        Date now = new Date();
						    int number = random.nextInt();
							String prereqPath = baseViewer.rootFolder + File.separator + "code" + File.separator + "temp" + File.separator + "Prereq." + dateFormat.format(now) + "." + number + ".ini";
							ok = extractFile(jarFile, inJarEntry, prereqPath);
							if(ok)
								prereqList.add(prereqPath);
						}
						else{
							String extractPath = baseViewer.rootFolder + File.separator + entryName;
							ok = extractFile(jarFile, inJarEntry, extractPath);
							if(extractPath.toLowerCase().endsWith(".bmp"))
								bmpNumber++;
							// getDllExtension returns null on an unknown OS, in which case no
							// library paths are collected.
							if(ok && ENOVWebAppletTools.getDllExtension() != null && extractPath.toLowerCase().endsWith(ENOVWebAppletTools.getDllExtension()))
								dllList.add(extractPath);
						}
					}
				}
			}			
			
			if(!ok){
				System.out.println("-> failed");
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			if(bRemoveTempJarWhenFinished){
				new File(sJarUrlLocal).delete();
			}
			System.out.println("-> failed");
			return false;
		}
		
		if(bRemoveTempJarWhenFinished){
			new File(sJarUrlLocal).delete();
		}
		
		// The marker is written only after all entries extracted; if creating it fails, the jar is
		// reprocessed on the next run, where existing files are skipped.
		try{
			archiveFile.createNewFile();
		}
		catch(Exception e){
			System.out.println("Unable to create flag file for " + jarName);
		}
		
		// After installing ENOVIAWebBase.jar on Windows, the extracted ENOVWebFixManifest.exe in
		// code/bin is run and waited for; its failure is only printed.
		if(ENOVWebAppletTools.isWindows() && jarName.equalsIgnoreCase("ENOVIAWebBase.jar")){

			String fixManifestPath = baseViewer.rootFolder + File.separator + "code" + File.separator + "bin" + File.separator + "ENOVWebFixManifest.exe";

			try{
				Process p = Runtime.getRuntime().exec(new String[] { fixManifestPath });
				p.waitFor();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return true;
	}

}
