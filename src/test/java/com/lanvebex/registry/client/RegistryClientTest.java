package com.lanvebex.registry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.registry.client.RegistryClientException.ErrorCodes;
import com.lanvebex.registry.client.tools.CircuitBreaker;
import com.lanvebex.registry.client.tools.Requester;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stubs.RegistryServer;

class RegistryClientTest {

    private static final String SPACE = "https://r1001.example/3dspace";
    private static final String DATA = "R1001.3DDashboard=https://r1001.example/3ddashboard\n"
            + "R1001.3DSpace=" + SPACE + "\n"
            + "R1002.3DSpace=https://r1002.example/3dspace\n"
            + "R1003.3DDashboard=https://r1003.example/3ddashboard\n"
            + "R1003.Broken=\n";

    private final RegistryClient client = RegistryClient.getInstance();

    @TempDir
    Path folder;

    private Path dataFile;
    private RegistryServer server;
    private String base;
    private long version;

    @BeforeEach
    void startServer() throws IOException {
        dataFile = folder.resolve("platforms.properties");
        writeData(DATA);
        server = new RegistryServer(0, dataFile);
        base = "http://127.0.0.1:" + server.getPort();
        client.setUrl(base);
        client.setRequester(new Requester());
        client.clearCache();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Writes the data file with a new modification time, its last-modified value. */
    private void writeData(String data) throws IOException {
        Files.writeString(dataFile, data);
        Files.setLastModifiedTime(dataFile, FileTime.fromMillis(++version * 1000));
    }

    /**
     * Checks the numeric error code as well as the exception type, and returns the exception so a
     * caller can also check its message.
     */
    private static RegistryClientException assertError(ErrorCodes code, Executable call) {
        RegistryClientException e = assertThrows(RegistryClientException.class, call);
        assertEquals(code.errorCode, e.getErrorCode(), e.getMessage());
        return e;
    }

    private String spaceUrl() throws RegistryClientException {
        return client.getServicesByPlatformNoAuth("R1001").getServiceUrl("R1001", "3DSpace");
    }

    @Test
    void servicesOfAPlatformOnAPlainUrl() throws Exception {
        // A trailing slash is expected to be dropped by setUrl, as getUrl shows.
        client.setUrl(base + "/");
        assertEquals(base, client.getUrl());

        PlatformsDTO platforms = client.getServicesByPlatformNoAuth("R1001");

        assertEquals("https://r1001.example/3ddashboard", platforms.getServiceUrl("R1001", "3DDashboard"));
        assertEquals(SPACE, platforms.getServiceUrl("R1001", "3DSpace"));
    }

    @Test
    void servicesOfAPlatformOnPremiseAndOnCloud() throws Exception {
        // A url ending in /3DSpace and one ending in /apps/enovia are both expected to lead to the
        // same registry data. The cache is cleared between them so that the second url is really
        // fetched rather than served from the cache.
        client.setUrl(base + "/3DSpace");
        assertEquals(SPACE, spaceUrl());

        client.clearCache();
        client.setUrl(base + "/apps/enovia");
        assertEquals(SPACE, spaceUrl());
    }

    @Test
    void oneServiceOfAPlatform() throws Exception {
        List<ServiceDTO> services = client.getServicesByPlatformNoAuth("R1001", "3DSpace").getPlatforms().get(0).getServices();

        assertFalse(services.isEmpty());
        services.forEach(service -> assertEquals(SPACE, service.getUrl()));
    }

    @Test
    void existsAnswersForAServiceUrl() throws Exception {
        assertTrue(client.exists("3DSpace", SPACE));
        // exists is expected to cache its answer under the service url, with a ServiceDTO set when
        // the url exists.
        assertNotNull(client.getCache().getValue(SPACE).getServiceDTO());
        assertFalse(client.exists("3DSpace", "https://other.example/3dspace"));
    }

    @Test
    void servicesOfAnAuthenticatedUser() throws Exception {
        client.setUrl(base + "/apps");
        assertEquals(base + "/apps/resources/AppsMngt/api/v1/services", client.getServicesForAuthenticatedUserApi());

        PlatformsDTO platforms = client.getServices("user", "ticket");

        assertEquals(SPACE, platforms.getServiceUrl("R1001", "3DSpace"));
        assertEquals("https://r1002.example/3dspace", platforms.getServiceUrl("R1002", "3dspace"));
    }

    @Test
    void clearCacheFetchesTheNewUrls() throws Exception {
        assertEquals(SPACE, spaceUrl());
        // The rewrite is not seen while R1001 is cached. clearCache("R1001") drops that platform's
        // entry, and clearCache() with no argument is then expected to drop every entry.
        writeData(DATA.replace(SPACE, "https://r1001.example/space2"));
        assertEquals(SPACE, spaceUrl());

        client.clearCache("R1001");
        assertEquals("https://r1001.example/space2", spaceUrl());

        writeData(DATA.replace(SPACE, "https://r1001.example/space3"));
        client.clearCache();
        assertEquals("https://r1001.example/space3", spaceUrl());
    }

    @Test
    void openCircuitBreakerIsReported() throws Exception {
        int deadPort;
        // A port bound and closed at once gives a local port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        client.setUrl("http://127.0.0.1:" + deadPort);
        client.setRequester(new Requester(500, 500, 500, 25000, 2, new CircuitBreaker(3, 60000, 60000)));

        // Failed connections to that port are expected to open the breaker. The failure should
        // surface as REGISTRY_CACHE_ERROR, with the CIRCUIT_BREAKER_OPEN code in the message as
        // the status code.
        RegistryClientException e = assertError(ErrorCodes.REGISTRY_CACHE_ERROR, () -> client.getServicesByPlatformNoAuth("R1001"));

        assertTrue(e.getMessage().contains("Status code : " + ErrorCodes.CIRCUIT_BREAKER_OPEN.errorCode), e.getMessage());
    }

    @Test
    void ownHttpClientServesEveryRequest() throws Exception {
        // a cloud url: each call makes a health check first, then its request
        client.setUrl(base + "/apps/enovia");
        // The caller owns this HttpClient, and try-with-resources closes it only after all calls.
        // The later calls pass only if the Requester uses it for the health checks, the fetches
        // and exists without closing it.
        try (CloseableHttpClient own = HttpClients.createDefault()) {
            client.setRequester(new Requester(own));

            assertEquals(SPACE, spaceUrl());
            assertTrue(client.exists("3DSpace", SPACE));
            client.clearCache();
            assertEquals(SPACE, spaceUrl());
        }
    }

    @Test
    void inputErrors() {
        // A blank url and an empty platform are each expected to be rejected as INPUT_ERROR.
        client.setUrl(" ");
        assertError(ErrorCodes.INPUT_ERROR, () -> client.getServicesByPlatformNoAuth("R1001"));

        client.setUrl(base + "/apps");
        assertError(ErrorCodes.INPUT_ERROR, () -> client.getServicesByPlatformNoAuth(""));
        // An empty user must fail without putting the ticket into the error message.
        RegistryClientException e = assertError(ErrorCodes.INPUT_ERROR, () -> client.getServices("", "ST-4711"));
        assertFalse(e.getMessage().contains("ST-4711"), e.getMessage());
        assertError(ErrorCodes.INPUT_ERROR, () -> client.getServices("user", " "));

        // For the authenticated-user call, a /registry url is turned down because only a 3DCompass
        // url is accepted. This error arrives as REGISTRY_CACHE_ERROR, not INPUT_ERROR.
        client.setUrl(base + "/registry");
        e = assertError(ErrorCodes.REGISTRY_CACHE_ERROR, () -> client.getServices("user", "ticket"));
        assertTrue(e.getMessage().contains("only 3DCompass service url is accepted"), e.getMessage());
    }

    @Test
    void unknownPlatformAndUnknownService() {
        RegistryClientException e = assertError(ErrorCodes.REGISTRY_CACHE_ERROR, () -> client.getServicesByPlatformNoAuth("R9999"));
        assertTrue(e.getMessage().contains("not listed"), e.getMessage());

        assertError(ErrorCodes.REGISTRY_CLIENT_ERROR, () -> client.getServicesByPlatformNoAuth("R1001", "Unknown"));
    }

    @Test
    void platformWithoutDashboardIsNotCached() throws Exception {
        PlatformsDTO platforms = client.getServicesByPlatformNoAuth("R1002");

        assertEquals("https://r1002.example/3dspace", platforms.getServiceUrl("R1002", "3DSpace"));
        // R1002 has no 3DDashboard in DATA. Its answer is still returned, but nothing is expected
        // to be cached under R1002.
        assertNull(client.getCache().getValue("R1002"));
    }

    @Test
    void invalidCachedPlatformIsRevalidated() throws Exception {
        // Each later call for R1003 is expected to go back to the server: first while nothing has
        // changed, then after a change, then once the server is gone.
        PlatformsDTO first = client.getServicesByPlatformNoAuth("R1003");

        // not modified: the stand-in answers 304 to the LastModified header, the cached object is kept
        assertSame(first, client.getServicesByPlatformNoAuth("R1003"));

        writeData(DATA.replace("https://r1003.example/3ddashboard", "https://r1003.example/new"));
        PlatformsDTO modified = client.getServicesByPlatformNoAuth("R1003");
        assertEquals("https://r1003.example/new", modified.getServiceUrl("R1003", "3DDashboard"));

        // the server is gone: the expired object is returned
        server.stop();
        assertSame(modified, client.getServicesByPlatformNoAuth("R1003"));
    }
}
