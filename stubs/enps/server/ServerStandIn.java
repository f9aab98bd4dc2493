/*
 * Stand-in for the ENPS server, which can't be had here. It serves, on this machine, the three
 * addresses that the login screen (MainActivity) checks, and answers 404 to anything else:
 *   /content/versioninfo.html  the server's version text
 *   /content/serviceurl        the address of its JSON web service (its own address)
 *   /api/SSOSettings           its single sign-on settings as JSON, or null when it has none
 */
package enps.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class ServerStandIn {
    private final HttpServer server;
    private final String baseUrl;

    /**
     * Starts on a free port of 127.0.0.1: HTTPS with the given context, plain HTTP when it is null.
     * ssoSettings is the JSON that /api/SSOSettings answers, or null for a server without SSO.
     */
    public ServerStandIn(SSLContext ssl, String ssoSettings) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        baseUrl = (ssl == null ? "http" : "https") + "://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String body;
            switch (exchange.getRequestURI().getPath()) {
                case "/content/versioninfo.html": body = "ENPS server stand-in 1.0"; break;
                case "/content/serviceurl": body = baseUrl; break;
                case "/api/SSOSettings": body = ssoSettings == null ? "null" : ssoSettings; break;
                default: body = null;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }
}
