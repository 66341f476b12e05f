package com.lanvebex.enovwebviewer;

import java.awt.Canvas;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
	Native interface used through ENOVWebJniNativeWrapper only.
	It is loaded by the system class loader, so that its static registry
	of the V5 processes by ENOVIAWebViewerID outlives one applet.
*/
public class ENOVWebJniNative
{
	// Loads the native library extracted by the wrapper
	public boolean loadJni(String i_path)
	{
		try
		{
			System.load(i_path);
			return true;
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			return false;
		}
	}

	// Returns the native window handle of the canvas through JAWT, -1 for a null canvas or one not shown
	public native long initJAWT(Canvas i_canvas, int i_port, boolean i_closeForOpening);

	// Returns the environment of this process as "NAME=value" entries
	public String[] getEnvironment()
	{
		Map env = System.getenv();
		String[] result = new String[env.size()];
		Iterator iterator = env.entrySet().iterator();
		for (int i = 0; iterator.hasNext(); i++)
		{
			Map.Entry d = (Map.Entry) iterator.next();
			result[i] = d.getKey() + "=" + d.getValue();
		}
		return result;
	}

	// Gives the go-ahead to the V5 process waiting on the loopback port i_loopId
	public void unlockSocket(int i_loopId)
	{
		try
		{
			new Socket(InetAddress.getLoopbackAddress() , i_loopId).close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public int getPortFromID(String i_id)
	{
		synchronized (ports)
		{
			Integer port = (Integer) ports.get(i_id);
			return port == null ? -1 : port.intValue();
		}
	}

	public Process getProcessFromID(String i_id)
	{
		synchronized (ports)
		{
			return (Process) processes.get(i_id);
		}
	}

	public void setPortAndProcessForID(String i_id, int i_port, Process i_process)
	{
		synchronized (ports)
		{
			ports.put(i_id , Integer.valueOf(i_port));
			processes.put(i_id , i_process);
		}
	}

	// ---- Fields:

	private static final HashMap ports = new HashMap();
	private static final HashMap processes = new HashMap();
}
