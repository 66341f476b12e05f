/*
 * Runs the viewer in developer mode: RootFolder and UseFlag 1 are set as system properties before
 * the applet opens. The case expects the plug-in's authenticator to be installed and the V5 output
 * to go to a log named from the ODT environment variables. The finally block clears both
 * properties and the default authenticator, so that later cases in the same JVM start in the
 * normal mode.
 */
package com.lanvebex.enovwebviewer;

import static org.junit.Assert.assertTrue;

import com.sun.deploy.security.DeployAuthenticator;
import enovwebstubs.ENOVWebAppletHost;
import java.io.File;
import java.net.Authenticator;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** A developer mode, -DRootFolder with -DUseFlag=1: the plug-in's authenticator, V5 output in the ODT log. */
public class DeveloperModeTest {

    @Test(timeout = 60000)
    public void useFlag1RunsTheV5ProcessFromPathWithItsOutputInTheOdtLog() throws Exception {
        // The log file is <ADL_ODT_OUT>/<ODT_LOG_NAME>.WVProcessV5. Its folder is created here, so
        // that the file can be written into it.
        File log = new File(System.getenv("ADL_ODT_OUT"), System.getenv("ODT_LOG_NAME") + ".WVProcessV5");
        log.getParentFile().mkdirs();
        // rootFolderWithJni copies the JNI library into code/bin, which the root folder must
        // already hold.
        System.setProperty("RootFolder", StandIns.rootFolderWithJni().getPath());
        System.setProperty("UseFlag", "1");
        try {
            ENOVWebAppletHost host = StandIns.open(StandIns.properties("5.60", ""));
            ENOVWebBaseViewer viewer = host.applet.getBaseViewer();
            assertTrue(Authenticator.getDefault() instanceof DeployAuthenticator);
            viewer.waitForV5Start();
            // Polls the log every 100 ms, up to 100 times (about 10 s), because the V5 process
            // writes its start line after waitForV5Start returns.
            for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("ENOVWeb3D: started on port"); i++)
                Thread.sleep(100);
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("ENOVWeb3D: started on port " + viewer.getProcessSocketPort()));
            Process v5 = viewer.getV5Process();
            host.applet.stop(); // before the V5 process ends: with UseFlag 1 its end also ends this JVM
            host.leave();
            assertTrue(v5.waitFor(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("RootFolder");
            System.clearProperty("UseFlag");
            // Resetting the authenticator keeps the plug-in's authenticator from affecting HTTP in
            // later cases.
            Authenticator.setDefault(null);
        }
    }
}
