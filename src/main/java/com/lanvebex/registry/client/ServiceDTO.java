package com.lanvebex.registry.client;

/**
 * Service Data Transfer Object
 * This DTO contains all information for one
 * service of a platform like its id, name or url.
 */

public class ServiceDTO {
    private String id;
    private String name;
    private String url;
    /**
     * A new service is not public until setPublic(true) is called.
     */
    private boolean isPublic;

    /**
     * Constructor
     */
    public ServiceDTO() {
        // empty constructor
    }

    /**
     * Dump information in string format of serviceDTO
     * @return string describing the info of one serviceDTO
     */
    public String dump() {
        StringBuilder serviceDump = new StringBuilder();
        // Every line ends with "\n" on any platform, and unset fields print as "null", so dump
        // never throws.
        serviceDump.append(String.format("Service id : %s%s", this.getId(), "\n"));
        serviceDump.append(String.format("Service name : %s%s", this.getName(), "\n"));
        serviceDump.append(String.format("Service url : %s%s", this.getUrl(), "\n"));
        serviceDump.append(String.format("Public : %s%s", this.isPublic(), "\n"));
        return serviceDump.toString();
    }

    /**
     * Legacy custom services carry the prefix "X_" (ex: X_3DPLAN for 3DPLAN)
     * @param serviceName name of the desired service without the prefix
     * @return true if the id or the name of this service is the legacy custom name of serviceName
     */
    public boolean matchLegacyCustomServiceName(String serviceName) {
        // Concatenation turns a null serviceName into "X_null" instead of throwing.
        String legacyCustomName = "X_" + serviceName;
        // equalsIgnoreCase is false for a null id or name, so unset fields never match. Case is
        // ignored both ways, so "3dplan" matches an id "X_3DPLAN".
        return legacyCustomName.equalsIgnoreCase(this.getId()) || legacyCustomName.equalsIgnoreCase(this.getName());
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
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return true if the service is public
     */
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * @param isPublic the public flag to set
     */
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
