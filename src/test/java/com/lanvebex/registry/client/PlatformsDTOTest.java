/*
 * Parses one fixed platform answer into PlatformsDTO and checks its lookups. These cover the
 * service url, containment, narrowing to one service, the dump text, the services' ids and urls,
 * the "X_" legacy custom name and the public flag.
 */
package com.lanvebex.registry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PlatformsDTOTest {

    private static final String ANSWER = "{\"R1001\":{"
            + "\"3DSpace\":{\"url\":\"https://r1001.example/3dspace\"},"
            + "\"Search\":{\"url\":\"https://r1001.example/search\"},"
            + "\"3DSearch\":{\"url\":\"https://r1001.example/3dsearch\"},"
            + "\"Dashboard\":{\"url\":\"https://r1001.example/dashboard\"},"
            + "\"3DDashboard\":{\"url\":\"https://r1001.example/3ddashboard\"},"
            + "\"X_3DPLAN\":{\"url\":\"https://r1001.example/3dplan\"}}}";

    @Test
    void readingAParsedAnswer() throws Exception {
        PlatformsDTO platforms = new PlatformsDTO(ANSWER);

        // The platform id is expected to match without regard to case: "r1001" finds "R1001". The
        // next line relies on the same for the service name "3dspace".
        assertEquals("https://r1001.example/3dspace", platforms.getServiceUrl("r1001", "3DSpace"));
        assertTrue(platforms.containService("R1001", "3dspace"));
        assertFalse(platforms.containService("R1001", "3DSwym"));
        // findService is expected to give a PlatformsDTO narrowed to the match. The test expects
        // two services in its R1001 platform for the name 3DSpace.
        PlatformDTO found = platforms.findService("R1001", "3DSpace").findPlatform("R1001");
        assertEquals(2, found.getServices().size());
        assertTrue(platforms.dump().contains("Service url : https://r1001.example/3dspace\n"));
    }

    @Test
    void legacyOfficialAndPublicServices() throws Exception {
        PlatformsDTO platforms = new PlatformsDTO(ANSWER);

        // The merge function keeps the first url when two services share an id, so
        // Collectors.toMap does not throw on a duplicate key.
        Map<String, String> urlById = platforms.findPlatform("R1001").getServices().stream()
                .collect(Collectors.toMap(ServiceDTO::getId, ServiceDTO::getUrl, (first, second) -> first));

        // Service ids are expected in lower case, for example "search" for the answer's "Search"
        // key.
        assertEquals("https://r1001.example/search", urlById.get("search"));
        assertEquals("https://r1001.example/3dsearch", urlById.get("3dsearch"));
        assertEquals("https://r1001.example/dashboard", urlById.get("dashboard"));
        assertEquals("https://r1001.example/3ddashboard", urlById.get("3ddashboard"));
        // 3DPLAN is reached only through the key X_3DPLAN, the "X_" legacy custom form that
        // ServiceDTO.matchLegacyCustomServiceName checks. The narrowed result is also expected to
        // answer for the prefixed name in lower case.
        assertEquals("https://r1001.example/3dplan", platforms.getServiceUrl("R1001", "3DPLAN"));
        assertTrue(platforms.findService("R1001", "3dplan").containService("R1001", "x_3dplan"));

        for (ServiceDTO service : platforms.findPlatform("R1001").getServices()) {
            // The public flag is expected to be true exactly for names ending in SPACE, case
            // ignored; in this answer that is 3DSpace. The failure message is the service's dump.
            assertEquals(service.getName().toUpperCase().endsWith("SPACE"), service.isPublic(), service.dump());
        }
    }
}
