/*
 * Declares registry lookups returning PlatformsDTO, by user and ticket or unauthenticated by
 * platform and optional service name, plus a URL setter and exists check.
 */
package com.lanvebex.registry.client;

public interface IRegistryClient {
    public PlatformsDTO getServices(String user, String ticket) throws RegistryClientException;
    public PlatformsDTO getServicesByPlatformNoAuth(String platformName) throws RegistryClientException;
    public PlatformsDTO getServicesByPlatformNoAuth(String platformName, String serviceName) throws RegistryClientException;

    public void setUrl(String url);

    boolean exists(String user, String ticket) throws RegistryClientException;
}
