package com.lanvebex.registry.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform Data Transfer Object
 * This DTO contains all information for one
 * platform like the name or the different services in
 * that platform.
 */

public class PlatformDTO {
    private String id;
    private String name;
    private ConfigDTO config;
    private List<ServiceDTO> services;

    /**
     * Constructor
     */
    public PlatformDTO() {
        // empty constructor
    }

    /**
     * Dump information in string format of platformDTO
     * @return string describing the info of one platformDTO
     */
    public String dump() {
        StringBuilder plaformDump = new StringBuilder();
        plaformDump.append(String.format("Platform id : %s%s", this.getId(), "\n"));
        plaformDump.append(String.format("Platform name : %s%s", this.getName(), "\n"));
        // Needs config and services to be set; a PlatformDTO left as built by the empty
        // constructor throws NullPointerException here.
        plaformDump.append(config.dump());
        services.forEach(service -> {
            plaformDump.append("*****************\n");
            plaformDump.append(service.dump());
        });
        return plaformDump.toString();
    }

    /**
     * find the desired service in the platformDTO
     * @param serviceName
     * @return new object PlatformDTO with only the desired service information
     * @throws RegistryClientException
     */
    public PlatformDTO findService(String serviceName) throws RegistryClientException {
        PlatformDTO platform = new PlatformDTO();
        List<ServiceDTO> serviceList = new ArrayList<>();

        //looking for the desired service
        for (ServiceDTO service : services) {
            // Matches by name or id ignoring case, or by the legacy rule of ServiceDTO; every
            // match is kept, not just the first. A null serviceName throws NullPointerException.
            if (serviceName.toUpperCase().equalsIgnoreCase(service.getName().toUpperCase())
                    || serviceName.toUpperCase().equalsIgnoreCase(service.getId().toUpperCase())
                    || service.matchLegacyCustomServiceName(serviceName) ) {
                serviceList.add(service);
            }
        }

        // No match throws rather than returning a platform with an empty service list.
        if (serviceList.isEmpty()) {
            throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired service (%s) is not found in the result of this request", serviceName));
        }

        platform.setId(this.getId());
        platform.setName(this.getName());
        // The result shares this config object and the same ServiceDTO instances, so a change
        // through either is seen by both.
        platform.setConfig(this.getConfig());
        platform.setServices(serviceList);

        return platform;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the config
     */
    public ConfigDTO getConfig() {
        return config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(ConfigDTO config) {
        this.config = config;
    }

    /**
     * @return the services
     */
    public List<ServiceDTO> getServices() {
        return services;
    }

    /**
     * @param services the services to set
     */
    public void setServices(List<ServiceDTO> services) {
        this.services = services;
    }
}
