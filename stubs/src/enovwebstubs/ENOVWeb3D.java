/*
 * Stand-in for ENOVWeb3D, the V5 3D viewer process (a CAD system, not rebuilt here).
 * Started by the applet with "-port P -custom NAME", it does the process's side of the
 * loopback socket protocol: handshake (requests 1 and 5), the licence check, the
 * requests of the applet (11, 12, 13, 27, 29) and, from a script file, the calls back
 * to the applet. It prints what it gets. It shows no 3D view.
 */
package enovwebstubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ENOVWeb3D {

    private static volatile int appletPort;
    private static int ownPort;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals("-port"))
                appletPort = Integer.parseInt(args[i + 1]);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ownPort = server.getLocalPort();

        Link link = new Link(appletPort);
        link.out.writeInt(1);
        link.out.writeInt(ownPort);
        link.out.flush();
        String appletPath = link.recvString();
        String rootFolder = link.recvString();
        link.in.readInt();
        long handle = link.in.readLong();
        link.in.readInt();
        String properties = link.recvString();
        link.send(1);
        link.close();
        print("applet " + appletPath + ", root folder " + rootFolder + ", window handle " + handle
                + ", properties " + properties.length() + " characters");

        if (!licensed()) {
            print("no licence for " + System.getenv("ENOVIAWebLicense"));
            call(3);
            System.exit(3);
        }

        link = new Link(appletPort);
        link.out.writeInt(5);
        link.out.writeInt(ownPort);
        link.out.flush();
        print("started on port " + ownPort + ", applet answers " + link.in.readInt());
        link.close();

        while (true) {
            Link request = new Link(server.accept());
            int code = request.in.readInt();
            switch (code) {
                case 11:
                    request.send(code);
                    print("exit");
                    request.close();
                    System.exit(0);
                    break;
                case 13:
                    appletPort = request.in.readInt();
                    handle = request.in.readLong();
                    properties = request.recvString();
                    request.send(code);
                    request.in.readInt();
                    print("attached to applet port " + appletPort + ", window handle " + handle);
                    break;
                case 27:
                    final String script = request.recvString();
                    request.send(code);
                    new Thread(() -> runScript(script)).start();
                    break;
                default:
                    request.send(code);
                    print(code == 12 ? "detached" : code == 29 ? "ODT dialog ended" : "request " + code);
            }
            request.close();
        }
    }

    /** The viewer's licence check: the licence's IC script must stand in a CATICPath folder. */
    private static boolean licensed() {
        String licence = System.getenv("ENOVIAWebLicense");
        String icPath = System.getenv("CATICPath");
        if (licence == null || icPath == null)
            return true;
        for (String folder : icPath.split(File.pathSeparator))
            if (new File(folder, licence + "IC.script").isFile())
                return true;
        return false;
    }

    private static void runScript(String file) {
        print("running script " + file);
        try {
            List<String> lines = Files.readAllLines(new File(file).toPath());
            for (String line : lines) {
                String[] action = line.trim().split("\\s+", 2);
                String arg = action.length > 1 ? action[1] : "";
                switch (action[0]) {
                    case "LoadJar": loadJar(arg); break;
                    case "Get": get(arg); break;
                    case "Logo": send(39, arg); break;
                    case "RefreshAll": send(40, null); break;
                    case "LicenseError": print("licence error acknowledged " + call(3)); break;
                    case "LicenseTimeout": print("licence timeout acknowledged " + call(4)); break;
                    case "Script": print("script acknowledged " + send(30, arg)); break;
                    case "DetachForODT": print("ODT detach acknowledged " + call(28)); break;
                    case "": break;
                    default: print("unknown action " + line);
                }
            }
        } catch (IOException e) {
            print("script " + file + " failed: " + e);
        }
    }

    private static int call(int request) throws IOException {
        return send(request, null);
    }

    /** Sends a request with an optional string; answers the acknowledgement, or 0 for 39 and 40 that have none. */
    private static int send(int request, String arg) throws IOException {
        Link link = new Link(appletPort);
        link.out.writeInt(request);
        if (arg != null)
            link.sendString(arg);
        link.out.flush();
        int ack = request == 39 || request == 40 ? 0 : link.in.readInt();
        link.close();
        return ack;
    }

    private static void loadJar(String name) throws IOException {
        Link link = new Link(appletPort);
        link.out.writeInt(25);
        link.sendString(name);
        ServerSocket loop = link.sendLoopId();
        link.out.flush();
        waitForUnlock(loop);
        int ok = link.in.readInt();
        StringBuilder libraries = new StringBuilder();
        int bitmaps = 0;
        if (ok == 1) {
            int n = link.in.readInt();
            for (int i = 0; i < n; i++)
                libraries.append(' ').append(link.recvString());
            bitmaps = link.in.readInt();
        }
        link.send(1);
        link.close();
        print("LoadJar " + name + ": " + (ok == 1 ? "installed, libraries" + libraries + ", bitmaps " + bitmaps : "failed"));
    }

    /** Get URL [BYTES]: the body is read whole, or no more than BYTES of it. */
    private static void get(String arg) throws IOException {
        String[] words = arg.split("\\s+(?=\\d+$)");
        String address = words[0];
        int limit = words.length > 1 ? Integer.parseInt(words[1]) : 0;
        Link link = new Link(appletPort);
        link.out.writeInt(24);
        link.out.writeInt(31);
        link.sendString(address);
        link.out.flush();
        if (link.in.readInt() != 1) {
            link.out.writeInt(37);
            link.out.flush();
            link.in.readInt();
            link.close();
            print("Get " + address + ": unparsable");
            return;
        }
        String host = link.recvString();
        int port = link.in.readInt();
        String path = link.recvString();
        link.out.writeInt(32);
        link.sendString(host);
        link.out.writeInt(port);
        link.send(0);
        link.in.readInt();
        link.out.writeInt(38);
        link.sendString("Accept-Language: en\r\n");
        link.send(0);
        link.in.readInt();
        link.out.writeInt(33);
        link.sendString("GET");
        link.sendString(path);
        link.out.writeInt(new URL(address).getProtocol().equals("https") ? 8388608 : 0);
        link.sendString("Accept: */*");
        link.out.flush();
        int opened = link.in.readInt();
        link.out.writeInt(34);
        ServerSocket loop = link.sendLoopId();
        link.out.writeInt(0);
        link.out.writeInt(0);
        link.out.flush();
        waitForUnlock(loop);
        int sent = link.in.readInt();
        StringBuilder result = new StringBuilder("Get " + address + ": opened " + opened + ", sent " + sent);
        link.out.writeInt(35);
        link.out.writeInt(0);
        link.out.writeInt(22);
        link.sendString("");
        link.out.flush();
        if (link.in.readInt() == 1) {
            String headers = link.recvString();
            link.in.readInt();
            result.append(", status ").append(headers.substring(0, headers.indexOf("\r\n")));
            result.append(", headers ").append(headers.split("\r\n").length - 1);
        }
        int index = 0;
        while (true) {
            link.out.writeInt(35);
            link.out.writeInt(index);
            link.out.writeInt(43);
            link.sendString("");
            link.out.flush();
            if (link.in.readInt() != 1)
                break;
            result.append(", ").append(link.recvString());
            index = link.in.readInt();
        }
        link.out.writeInt(36);
        link.out.writeInt(0);
        link.send(limit);
        long size = 0;
        if (link.in.readInt() == 1)
            for (int n = link.in.readInt(); n > 0; n = link.in.readInt()) {
                link.in.skipBytes(n);
                size += n;
            }
        result.append(", body ").append(size).append(" bytes");
        link.send(37);
        link.in.readInt();
        link.close();
        print(result.toString());
    }

    /** Waits for the applet's go-ahead (unlockSocket) on the loop id's port. */
    private static void waitForUnlock(ServerSocket loop) throws IOException {
        loop.accept().close();
        loop.close();
    }

    private static void print(String message) {
        System.out.println("ENOVWeb3D: " + message);
        System.out.flush();
    }

    /** One connection to the applet, as java.io.DataOutputStream writes. */
    private static class Link {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Link(int port) throws IOException {
            this(new Socket(InetAddress.getLoopbackAddress(), port));
        }

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(int value) throws IOException {
            out.writeInt(value);
            out.flush();
        }

        void sendString(String value) throws IOException {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        String recvString() throws IOException {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /** Opens a loopback port of its own for the applet's go-ahead and sends it as the loop id. */
        ServerSocket sendLoopId() throws IOException {
            ServerSocket loop = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            out.writeInt(loop.getLocalPort());
            return loop;
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
