/*
 * A caller's use of registry-client, run against the stand-in server of stubs/ (see README.md):
 * java -cp "$(cat target/classpath.txt):target/classes" examples/RegistryExample.java http://127.0.0.1:8089 R1001 3DSpace
 */
import com.lanvebex.registry.client.PlatformsDTO;
import com.lanvebex.registry.client.RegistryClient;

public class RegistryExample {

    public static void main(String[] args) throws Exception {
        // Arguments are the registry url, the platform id and the service name, in that order;
        // fewer than three throw ArrayIndexOutOfBoundsException.
        String platform = args[1];
        String service = args[2];

        RegistryClient client = RegistryClient.getInstance();
        client.setUrl(args[0]);

        PlatformsDTO platforms = client.getServicesByPlatformNoAuth(platform);
        System.out.println(platforms.dump());

        // A second request is filtered on the one service; an unknown service makes this call
        // throw RegistryClientException.
        String url = client.getServicesByPlatformNoAuth(platform, service).getServiceUrl(platform, service);
        System.out.println(service + " url : " + url);
        System.out.println("exists : " + client.exists(service, url));
    }
}
