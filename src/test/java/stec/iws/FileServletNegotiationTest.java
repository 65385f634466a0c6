/*
 * Turns on content negotiation with Vary, default type and encoding, and not_found_on_directory,
 * and fills wwwroot with variants named by type extension, language, charset and encoding. With
 * the cache off, each request picks a variant from disk by the Accept headers; the cases check the
 * chosen body, the Content-Type, Content-Language, Content-Encoding and Vary headers, the defaults
 * used when nothing matches, a 406, directory behaviour and a range.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileServlet with content negotiation, no cache and not_found_on_directory. */
public class FileServletNegotiationTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("iws.ini", "content_negotiation=y", "send_vary=y", "not_found_on_directory=y",
                "content_types=text/html=html,text/plain=txt", "content_encodings=gzip=gz",
                "default_content_type=text/html=html", "default_content_encoding=gzip=gz")
            .config("servlets.ini", "file=stec.iws.FileServlet?cache_size=0")
            .append("wwwroot/page.html.en", "english")
            .append("wwwroot/page.html.fr.ISO-8859-1", "francais")
            .append("wwwroot/page.html.fr.UTF-8", "utf")
            .append("wwwroot/page.html.en.gz", "gzipped")
            .append("wwwroot/other.txt.de", "deutsch")
            .append("wwwroot/docs/index.html.en", "docs");
        // Exactly ten bytes, so the range case can check byte offsets.
        Files.write(new File(server.base, "wwwroot/data.txt").toPath(), "0123456789".getBytes());
        new File(server.base, "wwwroot/empty").mkdirs();
        server.start();
    }

    /**
     * Every request through this helper must be answered 200.
     */
    static String get(String path, String... headers) throws Exception {
        String r = server.get(path, headers);
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        return r;
    }

    static void assertHeaders(String r, String type, String language, String encoding, String vary) {
        assertEquals(r, type, TestServer.header(r, "Content-Type"));
        assertEquals(r, language, TestServer.header(r, "Content-Language"));
        assertEquals(r, encoding, TestServer.header(r, "Content-Encoding"));
        assertEquals(r, vary, TestServer.header(r, "Vary"));
    }

    @Test
    public void variantsFollowTheAcceptHeaders() throws Exception {
        // Of the two French variants the ISO-8859-1 one is chosen when no charset is asked for;
        // Vary lists the headers that took part.
        String r = get("/page", "Accept: text/html", "Accept-Language: fr");
        assertEquals("francais", TestServer.body(r).trim());
        assertHeaders(r, "text/html; charset=ISO-8859-1", "fr", null, "negotiate,accept,accept-language,accept-charset");
        r = get("/page", "Accept: text/html", "Accept-Language: fr", "Accept-Charset: UTF-8");
        assertEquals("utf", TestServer.body(r).trim());
        assertEquals("text/html; charset=UTF-8", TestServer.header(r, "Content-Type"));
        // No German variant of page exists, so English at q=0.5 wins, and gzip being accepted
        // picks page.html.en.gz.
        r = get("/page", "Accept: text/plain, text/html", "Accept-Language: de, en;q=0.5", "Accept-Encoding: gzip");
        assertEquals("gzipped", TestServer.body(r).trim());
        assertHeaders(r, "text/html", "en", "gzip", "negotiate,accept,accept-language,accept-encoding");
        // With the type in the name only language is negotiated, so Vary names accept-language
        // alone.
        r = get("/page.html", "Accept-Language: en");
        assertEquals("english", TestServer.body(r).trim());
        assertHeaders(r, "text/html", "en", null, "negotiate,accept-language");
        r = get("/other", "Accept: text/plain", "Accept-Language: de");
        assertEquals("deutsch", TestServer.body(r).trim());
    }

    @Test
    public void defaultsAndNotAcceptable() throws Exception {
        // Neither image/png nor German matches, so the default type and encoding lead to the
        // gzipped English variant.
        String r = get("/page", "Accept: image/png", "Accept-Language: de");
        assertEquals("gzipped", TestServer.body(r).trim());
        assertHeaders(r, "text/html", "en", "gzip", "negotiate,accept,accept-language,accept-encoding");
        // other has only a text/plain German variant, so asking only for text/html gives 406.
        assertTrue(server.get("/other", "Accept: text/html").startsWith("HTTP/1.1 406 "));
        // no fallback-typed variant: the default language is tried on the name itself
        assertEquals("gzipped", TestServer.body(get("/page.html", "Accept: image/png", "Accept-Language: de")).trim());
        // The directory default is negotiated too and redirected as /docs/index.html.
        r = server.get("/docs/", "Accept: image/png", "Accept-Language: de");
        assertTrue(r, r.startsWith("HTTP/1.1 302 ") && TestServer.header(r, "Location").endsWith("/docs/index.html"));
    }

    @Test
    public void directoryWithoutListingIsNotFound() throws Exception {
        // not_found_on_directory turns a directory without a default document into 404.
        assertTrue(server.get("/empty/").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void rangeOfAnUncachedFile() throws Exception {
        // With cache_size=0 the range comes from disk; 7-20 is clamped to the last byte, 9.
        String r = server.get("/data.txt", "Range: bytes=7-20");
        assertTrue(r, r.startsWith("HTTP/1.1 206 "));
        assertEquals("bytes 7-9/10", TestServer.header(r, "Content-Range"));
        assertEquals("789", TestServer.body(r));
    }
}
