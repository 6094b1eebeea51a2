package com.lanvebex.registry.client;

/**
 *  Config Data Transfer Object
 *  This DTO contains all config information for one
 *  platform like the messaging server/share information
 */

public class ConfigDTO {

    /**
     * Both flags stay false until set; the JSON constructor of PlatformsDTO sets messaging on and
     * share off.
     */
    private boolean messaging;
    private boolean share;

    public ConfigDTO() {
        //empty constructor
    }

    /**
     *  Get information of the config object
     *  @return string
     */
    public String dump() {
        StringBuilder configDump = new StringBuilder();
        // Each flag ends with its own newline, e.g. "Messaging : true" then "Share : false" on the
        // next line.
        configDump.append(String.format("Messaging : %s%s", isMessaging(), "\n"));
        configDump.append(String.format("Share : %s%s", isShare(), "\n"));
        return configDump.toString();
    }

    /**
     * @return the messaging
     */
    public boolean isMessaging() {
        return messaging;
    }

    /**
     * @param messaging the messaging to set
     */
    public void setMessaging(boolean messaging) {
        this.messaging = messaging;
    }

    /**
     * @return the share
     */
    public boolean isShare() {
        return share;
    }

    /**
     * @param share the share to set
     */
    public void setShare(boolean share) {
        this.share = share;
    }
}
