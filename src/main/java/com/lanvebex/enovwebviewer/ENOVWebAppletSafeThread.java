package com.lanvebex.enovwebviewer;

public class ENOVWebAppletSafeThread extends Thread {

    private Process processToMonitor = null;
    private volatile boolean halted = false;
    private int     useFlag;
    private ENOVWebCrashListenerItf crashListener = null;
    
    /**
     * Thread launched to monitor V5 process. When it detects that V5 process is done, it can also stop JVM
     *
     * @param process   Monitored V5 process
     * @param useFlag   Flag indicating what to do when V5 process is done.
     */
    public ENOVWebAppletSafeThread(Process process, int useFlag) {
        // Daemon thread, so the monitor alone never keeps the JVM alive.
        setDaemon(true);        
        this.processToMonitor = process;
        this.useFlag = useFlag;
    }

    public void run() {
        boolean done = false;
        
        while (!halted && !done) {
            try {
                done = true;
                sleep(1000);
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which resets done and polls again one second later.
                processToMonitor.exitValue();
            }
            catch (java.lang.IllegalThreadStateException e) {
                done = false;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // The listener is skipped after halt(). The exit below still runs whenever the process has
        // ended and useFlag is nonzero.
        if (done && !halted && crashListener != null)
            crashListener.processEnded(processToMonitor.exitValue());

        if (useFlag != 0 && done) {
            System.out.println("Sortie en " + processToMonitor.exitValue());
            System.exit(processToMonitor.exitValue());
        }
    }
    
    public void halt() {
        halted = true;
    }

    public void setCrashListener(ENOVWebCrashListenerItf listener) {
        crashListener = listener;
    }
}
