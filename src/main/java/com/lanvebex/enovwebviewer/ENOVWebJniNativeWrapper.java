/*
 * Loads a class that calls into native code, extracts its shared library and dependencies, and
 * forwards calls to it by reflection. initJni must succeed before any other public method is used,
 * since every one of them calls through jniInstance, which stays null until then. initJni reads
 * the class bytes from the JAR and instantiates the class through the system class loader, or by
 * defining those bytes on it. It then extracts the libraries to a temp folder and invokes loadJni
 * on each under a temporary security manager. Each forwarding method catches every exception,
 * prints it and returns -1, null or nothing.
 */
package com.lanvebex.enovwebviewer;

import java.awt.Canvas;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

/*
	Loads the ENOVWebJniNative class and its native library through reflection.
	If the system class loader cannot find the class, its bytecode is read
	from the main JAR and defined "manually".
	After calling the initJni() method, use this class
	instead of ENOVWebJniNative directly.
*/
public class ENOVWebJniNativeWrapper
{

	/**
	 * Only 0 or a value of 4 or more makes initJni extract the libraries and load the Windows
	 * dependencies; 1 to 3 expect the main library already present in the target folder.
	 */
	public ENOVWebJniNativeWrapper(int i_useFlag)
	{
		useFlag = i_useFlag;
	}

	// Load the JNI dll interface and returns if all was ok or not.
	public boolean initJni(String i_tempDirectory)
	{
		// Get the ENOVWebJniNative java code into the main jar
		InputStream jniCodeIs = ENOVWebJniNativeWrapper.class.getResourceAsStream("/com/lanvebex/enovwebviewer/ENOVWebJniNative.class");
		if (jniCodeIs == null)
		{
			System.out.println("Error : Unable to find com.lanvebex.enovwebviewer.ENOVWebJniNative in the main JAR");
			return false;
		}

		// Read it
		ByteArrayOutputStream jniCodeBaos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int read = -1;
		
		// Copies the whole class file in 8192-byte chunks; the bytes are used only when the system
		// class loader cannot find the class.
		try (jniCodeIs)
		{
			read = jniCodeIs.read(buf);
			while (read != -1)
			{
				jniCodeBaos.write(buf , 0 , read);

				read = jniCodeIs.read(buf);
			}
		}
		catch (IOException e)
		{
			System.out.println("Error : Unable to extract com.lanvebex.enovwebviewer.ENOVWebJniNative from the main JAR");
			return false;
		}

		// Create an instance of it
		try
		{
			// Initialize a new J-NI Interface instance
			jniInstance = ClassLoader.getSystemClassLoader().loadClass("com.lanvebex.enovwebviewer.ENOVWebJniNative").newInstance();
		}
		catch (ClassNotFoundException cnfe)
		{
			try
			{
				// Reflection reaches ClassLoader's protected defineClass(String, byte[], int,
				// int); passing a null name lets the class name be taken from the bytes
				// themselves.
				Method defineClassAccessor = ClassLoader.class.getDeclaredMethod("defineClass" , String.class , byte[].class , Integer.TYPE , Integer.TYPE);

				defineClassAccessor.setAccessible(true);

				// Offset 0 and length size() define the whole buffer as one class.
				Class cl = (Class) defineClassAccessor.invoke(ClassLoader.getSystemClassLoader() , null , jniCodeBaos.toByteArray() , new Integer(0) , new Integer(jniCodeBaos.size()));

				jniInstance = cl.newInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();

				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			return false;
		}

		// Extract dlls to a folder
		String path = i_tempDirectory + File.separator + "code" + File.separator + "bin";
		File jnidlls = new File(path);

		// Fails only when the folder neither exists nor can be created; an existing folder is
		// reused.
		if (!jnidlls.isDirectory() && !jnidlls.mkdirs())
		{
			System.out.println("Error : Unable to create folder " + path);
			return false;
		}

		if (useFlag == 0 || useFlag >= 4)
			if (!extractLibraryFromJar("ENOVWebJniNative" , path))
				return false;

		// Extract the dependencies
		if (useFlag == 0 || useFlag >= 4)
			if (ENOVWebAppletTools.isWindows())
				if (!extractLibraryFromJar("msvcr70" , path) || !extractLibraryFromJar("msvcp70" , path) || !extractLibraryFromJar("mfc70u" , path) || !extractLibraryFromJar("msvci70" , path))
				{
					System.out.println("Unable to extract MS dependancies");
					return false;
				}

		// Load library from jar
		boolean result = false;
		// Full path of the main library, named the same way extractLibraryFromJar names the file
		// it writes.
		String jnidll = path + File.separator + ENOVWebAppletTools.buildDllName("ENOVWebJniNative");

		// Certainly multiple instances opened... Need to initialize JNI only once.
		synchronized (syncinit)
		{
			// Force tag for security on load
			SecurityManager prevSM = System.getSecurityManager();
			// The temporary manager only overrides checkLink and checkPropertyAccess with empty
			// bodies, so library linking and property reads pass those checks while loadJni runs.
			ENOVWebJniSecurityManager dsm = new ENOVWebJniSecurityManager(this , jnidll);
			System.setSecurityManager(dsm);
			try
			{
				// Load
				Method loadJniMethod = jniInstance.getClass().getDeclaredMethod("loadJni" , new Class[] { String.class } );

				// Dependencies are loaded one by one in this fixed order before the main library;
				// the first one that returns false aborts with result still false.
				if ((useFlag == 0 || useFlag >= 4) && ENOVWebAppletTools.isWindows())
				{
					String[] dependencies     = { "msvcr70" , "mfc70u" , "msvcp70" , "msvci70" };
					for (int i = 0; i < dependencies.length; i++)
					{
						String fileName = path + File.separator + ENOVWebAppletTools.buildDllName(dependencies[i]);
						result = ((Boolean) loadJniMethod.invoke(jniInstance , new Object[] { fileName })).booleanValue();
						if (!result)
							throw new Exception("Unable to load " + dependencies[i] + " dependency");
					}
				}
				result = ((Boolean) loadJniMethod.invoke(jniInstance , new Object[] { jnidll })).booleanValue();
			}
			catch (Exception e)
			{
				System.out.println("Error : Unable to load jni from wrapper");
				e.printStackTrace();
			}
			// Restored even when loading failed, because the catch above swallows the exception.
			System.setSecurityManager(prevSM);
		}

		// Load
		return result;
	}

	private boolean extractLibraryFromJar(String i_fileName_noSuffix, String i_path)
	{
		String filename = ENOVWebAppletTools.buildDllName(i_fileName_noSuffix);
		String jnidll = i_path + File.separator + filename;
		File dllFile = new File(jnidll);
		// An existing file of that name is kept and not overwritten.
		if (dllFile.isFile()) // Already extracted
			return true;
		// Looks under /code/bin/ first, then at the JAR root.
		InputStream dllIs = ENOVWebApplet.class.getResourceAsStream("/code/bin/" + filename);
		if (dllIs == null)
		{
			dllIs = ENOVWebApplet.class.getResourceAsStream("/" + filename);
			if (dllIs == null)
			{
				System.out.println("Error : Unable to find " + filename + " in the main JAR");
				return false;
			}
		}
		// Both streams close when the block ends; dllResource and dllIs are the same stream.
		try (InputStream dllResource = dllIs; FileOutputStream dll = new FileOutputStream(dllFile))
		{
			byte[] buf = new byte[8192];
			int read = dllIs.read(buf);
			while (read != -1)
			{
				dll.write(buf , 0 , read);
				read = dllIs.read(buf);
			}
			dll.flush();
		}
		catch (IOException e)
		{
			System.out.println("Error : Unable to extract " + filename + " from the main JAR");
			dllFile.delete(); // a partial library would be taken as extracted
			return false;
		}

		// Apply chmod
		try
		{
			// chmod runs only where the separator is not a backslash; waitFor blocks until it
			// ends, and any exception fails the extraction although the written file stays on
			// disk.
			if (File.separatorChar != '\\')
				Runtime.getRuntime().exec(new String[] { "chmod" , "744" , jnidll }).waitFor();
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to make chmod 744 on " + jnidll);
			e.printStackTrace();
			return false;
		}
		System.gc();

		return true;
	}

	/**
	 * Returns the Long from the native initJAWT, or -1 on any failure, including a null
	 * jniInstance.
	 */
	public long initJAWT(Canvas i_canvas, int i_browserWidth, boolean i_closeForOpening)
	{
		try
		{
			return ( (Long)jniInstance.getClass().getDeclaredMethod("initJAWT" , new Class[] { Canvas.class , Integer.TYPE , Boolean.TYPE }
			).invoke(jniInstance , new Object[] { i_canvas , new Integer(i_browserWidth) , new Boolean(i_closeForOpening) })).longValue();
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to get applet handle from wrapper");
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Splits each entry at its first '=': "A=b=c" gives key "A" and value "b=c". Entries without
	 * '=' or with an empty key or value are dropped, a later duplicate key replaces an earlier
	 * one, and null is returned if the call fails.
	 */
	public HashMap getEnvironment()
	{
		String[] environment = null;

		try
		{
			environment = (String[]) jniInstance.getClass().getDeclaredMethod("getEnvironment").invoke(jniInstance);
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to get environment from wrapper");
			e.printStackTrace();
			return null;
		}
		HashMap env = new HashMap();
		for (int i = 0; i < environment.length; i++)
		{
			String tmp = environment[i];
			int pos = tmp.indexOf("=");
			if (pos != -1)
			{
				String key = tmp.substring(0 , pos);
				String value = tmp.substring(pos + 1);
				if (key.length() != 0 && value.length() != 0)
					env.put(key , value);
			}
		}
		return env;
	}

	/**
	 * Failures are printed only; the caller gets no signal.
	 */
	public void unlockSocket(int i_port)
	{
		try
		{
			jniInstance.getClass().getDeclaredMethod("unlockSocket" , new Class[] { Integer.TYPE } ).invoke(jniInstance , new Object[] { new Integer(i_port) } );
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to unlockSocket from wrapper");
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when the reflective call fails.
	 */
	public int getPortFromID(String i_id)
	{
		try
		{
			return ((Integer)jniInstance.getClass().getDeclaredMethod("getPortFromID" , new Class[] { String.class } ).invoke(jniInstance , new Object[] { i_id })).intValue();
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to get socket port from ENOVIAWebViewerID from wrapper");
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns null when the reflective call fails.
	 */
	public Process getProcessFromID(String i_id)
	{
		try
		{
			return (Process)jniInstance.getClass().getDeclaredMethod("getProcessFromID" , new Class[] { String.class } ).invoke(jniInstance , new Object[] { i_id } );
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to get process from ENOVIAWebViewerID from wrapper");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Failures are printed only, so the caller cannot tell whether the port and process were
	 * stored.
	 */
	public void setPortAndProcessForID(String i_id, int i_port, Process i_process)
	{
		try
		{
			jniInstance.getClass().getDeclaredMethod("setPortAndProcessForID" , new Class[] { String.class , Integer.TYPE , Process.class } ).invoke(jniInstance , new Object[] { i_id , new Integer(i_port) , i_process } );
		}
		catch (Exception e)
		{
			System.out.println("Error : Unable to set socket port and process from ENOVIAWebViewerID from wrapper");
			e.printStackTrace();
		}
	}

	// ---- internal java class:

	static class ENOVWebJniSecurityManager extends SecurityManager
	{
		/**
		 * Built on each initJni call with the main library path; every check other than the two
		 * below keeps SecurityManager's default behavior.
		 */
		public ENOVWebJniSecurityManager(ENOVWebJniNativeWrapper i_wrapper, String i_fileName)
		{
			super();
			wrapper = i_wrapper;
			jniLibrary = i_fileName;
		}

		// Methods

		public void checkLink(String s)
		{
		}

		public void checkPropertyAccess(String key)
		{
		}

		// Fields

		private final ENOVWebJniNativeWrapper wrapper;
		private String jniLibrary;
	}

	// ---- Fields:

	private Object jniInstance = null;
	/**
	 * Shared by all instances, so library loading and the security manager swap run one wrapper at
	 * a time.
	 */
	private static Object syncinit = new Object(); // Certainly multiple instances opened... Need to initialize JNI only once.

	/**
	 * The constructor always overwrites this default.
	 */
	private int useFlag = 0;

}
