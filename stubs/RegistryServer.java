/*
 * Stand-in for the remote registry server (the "3DRegistry" service of a platform and its 3DCompass
 * service), which cannot be had here: it is not that server. It serves the routes registry-client
 * calls, on 127.0.0.1 only, from a data file of PLATFORM.SERVICE=URL lines, read at each request;
 * the file's modification time is its last-modified value. Sign-in is not rebuilt: any non-empty
 * ticket is accepted.
 *
 * Start: java stubs/RegistryServer.java PORT DATAFILE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;

public class RegistryServer {

    private final HttpServer server;
    private final Path dataFile;

    /**
     * Starts the stand-in on 127.0.0.1
     * @param port the port to listen on, 0 for a free one
     * @param dataFile the data file, one line a service: PLATFORM.SERVICE=URL
     */
    public RegistryServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        RegistryServer registryServer = new RegistryServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Registry stand-in listening on http://127.0.0.1:" + registryServer.getPort());
    }

    /**
     * @return the port the stand-in listens on
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, Map<String, String>> platforms = load();
        String lastModified = Files.getLastModifiedTime(dataFile).toString();
        int status = 200;
        String body = "";

        if (path.endsWith("/api/v1/platform/instance")) {
            if (lastModified.equals(exchange.getRequestHeaders().getFirst("LastModified"))) {
                status = 304;
            } else {
                exchange.getResponseHeaders().add("lastmodified", lastModified);
                Map<String, String> services = platforms.get(query.get("id"));
                StringJoiner json = new StringJoiner(",", "{", "}");
                if (services != null) {
                    StringJoiner servicesJson = new StringJoiner(",", "{", "}");
                    services.forEach((service, url) -> servicesJson.add(quote(service) + ":{\"url\":" + quote(url) + "}"));
                    json.add(quote(query.get("id")) + ":" + servicesJson);
                }
                body = json.toString();
            }
        } else if (path.endsWith("/api/v1/exists")) {
            boolean exists = platforms.values().stream().flatMap(services -> services.entrySet().stream())
                    .anyMatch(service -> service.getKey().equalsIgnoreCase(query.get("service"))
                            && service.getValue().equals(query.get("url")));
            body = String.valueOf(exists);
        } else if (path.endsWith("/service/health")) {
            body = "OK";
        } else if (path.endsWith("/resources/AppsMngt/api/v1/services")) {
            String ticket = query.get("ticket");
            if (ticket == null || ticket.isEmpty()) {
                status = 401;
                body = "Unauthorized";
            } else {
                exchange.getResponseHeaders().add("last-modified", lastModified);
                StringJoiner platformsJson = new StringJoiner(",", "[", "]");
                platforms.forEach((platform, services) -> {
                    StringJoiner servicesJson = new StringJoiner(",", "[", "]");
                    services.forEach((service, url) -> servicesJson.add("{\"id\":" + quote(service.toLowerCase())
                            + ",\"name\":" + quote(service) + ",\"url\":" + quote(url) + "}"));
                    platformsJson.add("{\"id\":" + quote(platform) + ",\"name\":" + quote(platform)
                            + ",\"config\":{\"messaging\":true,\"share\":false},\"services\":" + servicesJson + "}");
                });
                body = "{\"code\":0,\"platforms\":" + platformsJson + "}";
            }
        } else {
            status = 404;
            body = "Not found";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * @return platform -> service -> url, as the data file holds them
     */
    private Map<String, Map<String, String>> load() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, Map<String, String>> platforms = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.');
            platforms.computeIfAbsent(key.substring(0, dot), platform -> new TreeMap<>())
                    .put(key.substring(dot + 1), properties.getProperty(key));
        }
        return platforms;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
