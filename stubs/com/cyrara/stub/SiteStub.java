/*
 * Stand-in for the two servers the app talks to, https://www.studyhub.example (the site) and
 * https://www.app-server.example (the update server), which can't be reached here. It serves the
 * files of a folder by host and path (<folder>/<host>/<path>), over TLS behind a CONNECT tunnel:
 * start() points this JVM's https.proxyHost/https.proxyPort at it and trusts its certificate, so
 * the app's own URLs reach it unchanged. A file "<name>.redirect" answers <name> with a 302 to the
 * Location it holds. Stopping the stub is how a run makes the site unreachable.
 */
package com.cyrara.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class SiteStub extends Dispatcher {

    final File folder;
    final MockWebServer server = new MockWebServer();
    final HeldCertificate cert = new HeldCertificate.Builder()
            .addSubjectAlternativeName("www.studyhub.example")
            .addSubjectAlternativeName("www.app-server.example")
            .build();

    public SiteStub(File folder) {
        this.folder = folder;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
                .sslSocketFactory(), true);
        server.setDispatcher(this);
    }

    /** Starts on port (0 for any free one) and sends this JVM's HTTPS through the stub. */
    public SiteStub start(int port) throws IOException {
        server.start(port);
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        return this;
    }

    public int port() {
        return server.getPort();
    }

    public int requests() {
        return server.getRequestCount();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Set on a connection's thread once its CONNECT is answered. */
    final ThreadLocal<Boolean> tunneled = new ThreadLocal<Boolean>();

    /** Every connection through the proxy opens with CONNECT, then turns to TLS. */
    @Override
    public MockResponse peek() {
        if (Boolean.TRUE.equals(tunneled.get())) {
            tunneled.set(false);
            return new MockResponse();
        }
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        try {
            if ("CONNECT".equals(r.getMethod())) {
                tunneled.set(true);
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
            String host = r.getHeader("Host").replaceFirst(":\\d+$", "");
            String path = r.getPath().replaceFirst("[?#].*", "");
            File f = new File(new File(folder, host), path);
            File redirect = new File(f.getPath() + ".redirect");
            if (redirect.isFile()) return new MockResponse().setResponseCode(302).setHeader("Location",
                    new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim());
            if (!f.isFile()) return new MockResponse().setResponseCode(404)
                    .setHeader("Content-Type", "text/html; charset=UTF-8").setBody("Not found");
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            MockResponse m = new MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", type(f.getName()))
                    .setHeader("ETag", "\"" + Long.toHexString(f.lastModified()) + "-" + f.length() + "\"")
                    .setHeader("Last-Modified", http.format(new Date(f.lastModified())));
            if (!"HEAD".equals(r.getMethod()))
                return m.setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
            return m.setHeader("Content-Length", f.length());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".php") || n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
