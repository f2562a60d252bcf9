/*
 * Stand-in for the public feed servers FieldAlerts reads (api.weather.gov, services.arcgis.com,
 * www.gdacs.org, earthquake.usgs.gov and api.water.noaa.gov), which can't be reached here. A JDK
 * HttpServer on this machine serves the files of a folder, the "feeds" setting, by host and path:
 * https://HOST/PATH?QUERY gives the file FOLDER/HOST/PATH, the query ignored, and a missing file
 * gives 404. https URLs of those five hosts are routed to it; all other URLs are left alone.
 */
package feeds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.List;

public class Feeds {

    static final List<String> HOSTS = List.of("api.weather.gov", "services.arcgis.com",
        "www.gdacs.org", "earthquake.usgs.gov", "api.water.noaa.gov");
    static HttpServer server;

    /**
     * Serves the given folder from now on. The first call starts the server and routes the hosts
     * to it; later calls only change the folder.
     */
    public static synchronized void serve(File folder) throws IOException {
        System.setProperty("feeds", folder.getAbsolutePath());
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            File f = new File(System.getProperty("feeds"), x.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        int port = server.getAddress().getPort();
        // Made before the factory is set, this URL keeps the JDK's own https handler, which a
        // URL built against it inherits.
        URL plain = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return HOSTS.contains(u.getHost())
                    ? new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port,
                        "/" + u.getHost() + u.getPath()).openConnection()
                    : new URL(plain, u.toString()).openConnection();
            }
        });
    }
}
