/*
 * Stand-in for the app's update host, which lies outside this project. The app reaches it through the
 * JVM's proxy settings (https.proxyHost=127.0.0.1, https.proxyPort=<port>), so its update URL stays as
 * written: it takes the proxy's CONNECT on 127.0.0.1, then speaks TLS as updates.example with the test
 * certificate in updates.p12 (password "stand-in"; the test JVM trusts it, see pom.xml), and serves the
 * files of a folder, the file picked by the request's path.
 * Run from the project's folder: java stubs/updates/UpdateServer.java stubs/updates/feed 8443
 */
package updates;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class UpdateServer {

    private static final char[] PASSWORD = "stand-in".toCharArray();

    public static ServerSocket start(Path folder, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/updates/updates.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket proxied = server.accept()) {
                    serve(proxied, folder, tls);
                } catch (IOException e) {
                    // closed, or a client that went away
                }
            }
        });
        serving.setDaemon(true);
        serving.start();
        return server;
    }

    private static void serve(Socket proxied, Path folder, SSLContext tls) throws IOException {
        head(proxied.getInputStream()); // CONNECT updates.example:443
        proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (SSLSocket host = (SSLSocket) tls.getSocketFactory().createSocket(proxied, null, proxied.getPort(), false)) {
            host.setUseClientMode(false);
            Path file = folder.resolve(head(host.getInputStream()).split(" ")[1].substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            OutputStream out = host.getOutputStream();
            out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                    + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (body != null) out.write(body);
            out.flush();
        }
    }

    /** Reads a request's first line and skips its headers. */
    private static String head(InputStream in) throws IOException {
        String request = line(in);
        while (!line(in).isEmpty()) ;
        return request;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }
}
