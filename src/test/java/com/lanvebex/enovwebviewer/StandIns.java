package com.lanvebex.enovwebviewer;

import enovwebstubs.ENOVWebAppletHost;
import enovwebstubs.ENOVWebServerStandIn;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * What the tests run the program on: the stand-in server on the archive laid out by
 * stubs/make-archive, a home folder of their own (the install folder is below it),
 * the stand-in Java Plug-in host, and the output of this JVM, where the V5 process's goes too.
 */
final class StandIns {

    /**
     * archive.dir must be set for the test JVM; new File(null) throws NullPointerException.
     */
    static final File ARCHIVE = new File(System.getProperty("archive.dir"));
    static final File HOME;
    static final String SERVER;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        try {
            HOME = Files.createTempDirectory("enovwebviewer-home").toFile();
            // Set before any viewer code reads user.home, so every install folder lands in this
            // temporary home.
            System.setProperty("user.home", HOME.getPath());
            SERVER = "http://127.0.0.1:" + ENOVWebServerStandIn.start(ARCHIVE, 0).getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        PrintStream console = System.out;
        // Autoflush is on; every byte is both kept for waitFor and echoed to the real console.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                // Single bytes go through the array write, so all output passes the same lock.
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                // Redirector threads and tests write at once; mark and waitFor take the same lock.
                synchronized (OUTPUT) {
                    OUTPUT.write(b, off, len);
                }
                console.write(b, off, len);
            }
        }, true));
    }

    private StandIns() {
    }

    /** Inline properties: a version (its own install folder), the server archive, and more elements. */
    static String properties(String version, String more) {
        // The version is also a folder name in bin(), so each test uses its own version to get its
        // own install folder.
        return "<ENOVIAWebProperties><ENOVIAWebVersion>" + version + "</ENOVIAWebVersion>"
                + "<ENOVIAWebServerArchive>" + SERVER + "</ENOVIAWebServerArchive>"
                + "<JSFrame>viewer</JSFrame>" + more + "</ENOVIAWebProperties>";
    }

    /** The page with the applet, shown by the stand-in host (init and start). */
    static ENOVWebAppletHost open(String properties) throws IOException {
        ENOVWebAppletHost host = new ENOVWebAppletHost(properties, new URL(SERVER), new URL(SERVER + "page.html"));
        host.open();
        return host;
    }

    static File bin(String version) {
        // For version 5.20 this is HOME/3DS/ENOVIA/5.20/linux_a/code/bin.
        return new File(HOME, "3DS/ENOVIA/" + version + "/linux_a/code/bin");
    }

    /** A root folder for UseFlag 1 to 3: the JNI library of the jar must already stand in code/bin. */
    static File rootFolderWithJni() throws IOException {
        File root = Files.createTempDirectory("enovwebviewer-root").toFile();
        File bin = new File(root, "code/bin");
        bin.mkdirs();
        String library = ENOVWebAppletTools.buildDllName("ENOVWebJniNative");
        // The library must be on the test class path; a missing resource gives null and Files.copy
        // throws NullPointerException.
        Files.copy(StandIns.class.getResourceAsStream("/code/bin/" + library), new File(bin, library).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return root;
    }

    static File script(String... lines) throws IOException {
        File file = File.createTempFile("script", ".txt");
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    static int mark() {
        synchronized (OUTPUT) {
            return OUTPUT.size();
        }
    }

    /** Waits until the output since the mark holds the text, and returns that output. */
    static String waitFor(int mark, String text) throws InterruptedException {
        String output = "";
        // 300 × 100 ms = 30 s, well inside the 60 s test timeouts.
        for (int i = 0; i < 300; i++) {
            synchronized (OUTPUT) {
                output = OUTPUT.toString().substring(mark);
            }
            if (output.contains(text))
                return output;
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in the output:\n" + output);
    }

    /** Waits for a shown dialog with that title and message, and presses its button. */
    static void closeDialog(String title, String message) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows())
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())
                        && message.equals(((Label) ((Dialog) window).getComponent(0)).getText())) {
                    Button ok = (Button) ((Dialog) window).getComponent(1);
                    // Sends the action to the button directly, as a press would, so no mouse is
                    // needed.
                    ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
                    return;
                }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog " + title + ": " + message);
    }
}
