package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Test helper: lays out a base directory from the shipped config/, html/ and wwwroot/, marks the
 * licence check done, starts the server on 127.0.0.1 and talks HTTP to it.
 */
public final class TestServer {

    public final File base;
    public final int port;
    /** Whether start sets the SERVICE property (service mode) or clears it. */
    public boolean service = true;

    /** Copies the shipped files to a new base directory listening on a free loopback port. */
    public TestServer() throws IOException {
        base = Files.createTempDirectory("iws").toFile();
        for (String dir : new String[] {"config", "html", "wwwroot"}) {
            Path from = Paths.get(dir);
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = base.toPath().resolve(p.toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        config("iws.ini", "port=" + port, "ip_address=127.0.0.1");
    }

    /** Appends lines to a file under the base directory; a repeated key overrides the shipped one. */
    public TestServer append(String path, String... lines) throws IOException {
        File f = new File(base, path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f, true)) {
            w.write("\n");
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
        return this;
    }

    public TestServer config(String file, String... lines) throws IOException {
        return append("config/" + file, lines);
    }

    /** Marks the licence check done, then runs iws.init and iws.run in a daemon thread. */
    public TestServer start() throws Exception {
        return start(base.getPath());
    }

    /** Packs config/, html/ and wwwroot/ of the base directory into archive/site.jar and starts from it. */
    public TestServer startArchive() throws Exception {
        File jar = new File(base, "archive/site.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String dir : new String[] {"config", "html", "wwwroot"}) {
                try (Stream<Path> files = Files.walk(base.toPath().resolve(dir))) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String name = base.toPath().relativize(p).toString().replace('\\', '/');
                        JarEntry e = new JarEntry(Files.isDirectory(p) ? name + "/" : name);
                        e.setTime(Files.getLastModifiedTime(p).toMillis());
                        out.putNextEntry(e);
                        if (!e.isDirectory()) {
                            Files.copy(p, out);
                        }
                    }
                }
            }
        }
        return start(jar.getPath());
    }

    /** Sets or clears the SERVICE property as {@link #service} says and marks the licence check done. */
    public void markLicenceChecked() throws Exception {
        if (service) {
            System.setProperty("SERVICE", "true");
        } else {
            System.clearProperty("SERVICE");
        }
        Field checked = iws.class.getDeclaredField("licenseChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, true);
    }

    private TestServer start(String root) throws Exception {
        markLicenceChecked();
        iws.init(new String[] {root});
        Thread t = new Thread(() -> {
            try {
                iws.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Sends raw request text and returns everything the server answers until it closes. */
    public String send(String raw) throws IOException {
        return new String(sendBytes(raw.getBytes("ISO-8859-1")), "ISO-8859-1");
    }

    public byte[] sendBytes(byte[] raw) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(raw);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1;) {
                buf.write(b, 0, n);
            }
            return buf.toByteArray();
        }
    }

    /** A request with the given method, path and extra header lines, closing the connection. */
    public String request(String method, String path, String... headers) throws IOException {
        StringBuilder b = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n");
        for (String h : headers) {
            b.append(h).append("\r\n");
        }
        return send(b.append("Connection: close\r\n\r\n").toString());
    }

    public String get(String path, String... headers) throws IOException {
        return request("GET", path, headers);
    }

    /** The body of a raw response. */
    public static String body(String response) {
        int i = response.indexOf("\r\n\r\n");
        return i == -1 ? "" : response.substring(i + 4);
    }

    /** The value of a header of a raw response, or null. */
    public static String header(String response, String name) {
        int end = response.indexOf("\r\n\r\n");
        for (String line : response.substring(0, end == -1 ? response.length() : end).split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
                return line.substring(i + 1).trim();
            }
        }
        return null;
    }
}
