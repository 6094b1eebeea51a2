/*
 * Holds a response code and a list of platforms, each carrying services with URLs. The String
 * constructor parses a JSON object whose keys are platform names and whose values map service keys
 * to URLs. handleDuplicatedService first uppercases and dedupes those keys and turns known
 * legacy/official pairs into DTOs. Each remaining key then yields a default DTO plus, for names
 * known to serviceDisplayNameIsPublicMapping, one with a mapped id and display name. findPlatform,
 * findService, getServiceUrl and containService match platforms by id or name ignoring case;
 * mergePlatforms folds another result in, skipping platform ids already present.
 */
package com.lanvebex.registry.client;

import com.lanvebex.registry.client.tools.MapperUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platforms Data Transfer Object
 * This DTO contains all information for all
 * platforms like the name or the different services in
 * each platform.
 */
public class PlatformsDTO {
    /**
     * Status of the result: the JSON constructor sets 0, InputValidator.check(PlatformsDTO)
     * accepts only 0, and mergePlatforms copies in only a value of 1.
     */
    private int code;
    /**
     * Starts as an empty list, so lookups on a result from the no-argument constructor report not
     * found instead of throwing NullPointerException.
     */
    private List<PlatformDTO> platforms = new ArrayList<>();


    /**
     * Constructor
     */
    PlatformsDTO() {
    }

    /**
     * Dump information of the object in string format
     * @return string dump
     */
    public String dump() {
        StringBuilder platformsDump = new StringBuilder();
        // Each platform is preceded by a dashed separator line; PlatformDTO.dump reads config and
        // services directly, so every platform needs both set before dumping.
        platforms.forEach(platform -> {
            platformsDump.append("--------------------\n");
            platformsDump.append(platform.dump());
        });
        return platformsDump.toString();
    }

    /**
     * find a specific service identify by a platformName and serviceName
     * the serviceName could be the displayName or the name
     * @param platformName platform name
     * @param serviceName  service name
     * @return search result in PlatformsDTO
     * @throws RegistryClientException
     */
    public PlatformsDTO findService(String platformName, String serviceName) throws RegistryClientException {
        PlatformsDTO platformsDTO = new PlatformsDTO();
        List<PlatformDTO> platformDTOList = new ArrayList<>();

        // findPlatform throws when no platform matches and PlatformDTO.findService throws when no
        // service matches, so a returned result always holds exactly one platform with at least
        // one service.
        platformDTOList.add(this.findPlatform(platformName).findService(serviceName));

        // The code is carried over unchanged, e.g. a source with code 1 yields a filtered result
        // with code 1.
        platformsDTO.setCode(this.getCode());
        platformsDTO.setPlatforms(platformDTOList);
        return platformsDTO;
    }

    /**
     *  find a specific platform in the current result of 3DRegistry client
     * @param platformName name of the desired platform
     * @return platformDTO specific platform
     * @throws RegistryClientException
     */
    public PlatformDTO findPlatform(String platformName) throws RegistryClientException {

        //looking for the desired platform
        for (PlatformDTO platformDTO: this.platforms) {
            // Both sides are uppercased and then compared ignoring case, so platformName "alpha"
            // matches an id or name "Alpha"; the first match is returned as the stored object
            // itself, not a copy.
            if (platformDTO.getId().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())
                    || platformDTO.getName().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())) {
                return platformDTO;
            }
        }
        throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired platform (%s) is not found in the result of this request", platformName));
    }

    /**
     * Constructor
     * @param jsonServices response from the server as a jsonObject.
     * The JsonReader.readObject throws RuntimeException (JsonException based on RuntimeException) but we consider this as a unchecked exception
     * @throws RuntimeException
     */
    public PlatformsDTO(String jsonServices) {
        // readObject throws an unchecked JsonException subtype when the text is malformed or its
        // top level is not an object, so callers get no RegistryClientException here.
        JsonObject platforms_obj = Json.createReader(new StringReader(jsonServices)).readObject();

        List<PlatformDTO> platformDTOList = new ArrayList<>();
        // Each top-level key becomes one platform whose id and name are both the key, and every
        // parsed platform gets the same config: messaging on, share off.
        platforms_obj.forEach((plat, services) -> {
            PlatformDTO platformDTO = new PlatformDTO();
            platformDTO.setId(plat);
            platformDTO.setName(plat);
            ConfigDTO configDTO = new ConfigDTO();
            configDTO.setShare(false);
            configDTO.setMessaging(true);
            platformDTO.setConfig(configDTO);
            // The platform value is serialized back to text and parsed again, so it must itself be
            // a JSON object; an array or string value makes readObject throw.
            JsonObject services_obj = Json.createReader(new StringReader(services.toString())).readObject();
            List<ServiceDTO> serviceDTOList = new ArrayList<>();
            // The resulting map supplies service keys and their URL values; serviceDTOList is
            // filled first by handleDuplicatedService, then by the loop below.
            Map<String, String> tmpMap = new MapperUtil().fromJsonObject(services_obj);

            // Keys returned here are trimmed and uppercased, with paired legacy and official keys
            // already removed.
            handleDuplicatedService(tmpMap, serviceDTOList).forEach((key, value) -> {
                //this is not a registred service, lets try to map with the existing public ones
                List<String> listServices = serviceDisplayNameIsPublicMapping(key);
                // The mapping returns either an empty list or exactly two entries, id then display
                // name, so only known names get this extra DTO; key 3DSPACE adds id space, name
                // 3DSpace, public.
                if (listServices != null && !listServices.isEmpty()) {
                    if (listServices.size() == 2){
                        ServiceDTO dto = new ServiceDTO();
                        dto.setId(listServices.get(0));
                        dto.setName(listServices.get(1));
                        dto.setPublic(isPublicService(key));
                        dto.setUrl(value);
                        serviceDTOList.add(dto);
                    }
                }
                //these are the default one
                ServiceDTO serviceDTO = new ServiceDTO();
                // Every remaining key, known or not, also gets a default DTO with the lowercased
                // key as id and name, so 3DSPACE yields both space/3DSpace and 3dspace/3dspace
                // with one URL.
                serviceDTO.setId(key.toLowerCase());
                serviceDTO.setName(key.toLowerCase());
                serviceDTO.setPublic(isPublicService(key));
                serviceDTO.setUrl(value);
                serviceDTOList.add(serviceDTO);
            });
            platformDTO.setServices(serviceDTOList);
            platformDTOList.add(platformDTO);

        });

        setPlatforms(platformDTOList);
        // Reached only when parsing did not throw, so a constructed result always carries code 0.
        code = 0;
    }

    /**
     * merge two result of getServices
     * @param platformsDTO the result to merge into this one
     */
    protected void mergePlatforms(PlatformsDTO platformsDTO) {
        // Only a code of 1 is copied in; a merged code of 0 or any other value leaves this code as
        // it was, so once 1 it stays 1 through later merges.
        if (platformsDTO.getCode() == 1) {
            this.setCode(platformsDTO.getCode());
        }
        // Platforms are appended by reference in the other result's order, so later changes to a
        // merged PlatformDTO show in both results.
        platformsDTO.getPlatforms().forEach(this::addPlatform); //NOSONAR
    }

    private void addPlatform(PlatformDTO platform) {
        // The check runs against the growing list, so an id repeated within the incoming result is
        // also added only once.
        if (!containPlatform(platform.getId())) {
            this.platforms.add(platform);
        }
    }

    private boolean containPlatform(String id) {
        for(PlatformDTO plat: this.platforms) {
            // Ids are compared exactly with equals, unlike the lookup methods, so ids "alpha" and
            // "ALPHA" are kept as separate platforms.
            if (plat.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean containPlatformIgnoreCase(String platformName){

        //looking for the desired platform
        for (PlatformDTO platformDTO: this.platforms) {
            if (platformDTO.getId().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())
                    || platformDTO.getName().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())) {
                return true;
            }
        }
        return false;
    } 


    public boolean containService(String platform, String service){
        for(PlatformDTO pl: this.platforms){
            // Names are trimmed on both sides before a case-insensitive compare, and scanning goes
            // on to later platforms with the same name if the first has no matching service;
            // matchLegacyCustomServiceName is not consulted here.
            if(pl.getId().trim().equalsIgnoreCase(platform.trim())||
                    pl.getName().trim().equalsIgnoreCase(platform.trim())){
                for(ServiceDTO st: pl.getServices()){
                    if(st.getId().trim().equalsIgnoreCase(service.trim())||
                            st.getName().trim().equalsIgnoreCase(service.trim())){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Maps a trimmed, uppercased service key to id then display name, e.g. " 3dsearch" gives
     * 3dsearch and 3DSearch; unknown keys give an empty list, never null.
     */
    private List<String> serviceDisplayNameIsPublicMapping(String serviceName) {
        List<String> displayNameList = new ArrayList<>();
        switch (serviceName.trim().toUpperCase()) {
            case "3DSPACE" :
                displayNameList.add("space");
                displayNameList.add("3DSpace");
                break;
            case "3DSWYM" :
                displayNameList.add("swym");
                displayNameList.add("3DSwym");
                break;
            case "3DMESSAGING" :
                displayNameList.add("rtc");
                displayNameList.add("3DMessaging");
                break;
            case "3DPASSPORT" :
                displayNameList.add("3dpassport");
                displayNameList.add("3DPassport");
                break;
            case "PASSPORT" :
                displayNameList.add("passport");
                displayNameList.add("3DPassport");
                break;
            case "6WTAG" :
                displayNameList.add("tagger");
                displayNameList.add("6WTags");
                break;
            case "3DDRIVE" :
                displayNameList.add("drive");
                displayNameList.add("3DDrive");
                break;
            case "3DEBOM" :
                displayNameList.add("ebom");
                displayNameList.add("e3DBOM");
                break;
            case "MPDATAMGT":
                displayNameList.add("marketplace");
                displayNameList.add("marketplace");
                break;
            case "GEOSERVICE":
                displayNameList.add("geoservice");
                displayNameList.add("geoservice");
                break;
            case "SPACONTENTOPTIMIZER":
                displayNameList.add("spacontentoptimizer");
                displayNameList.add("SPAContentOptimizer");
                break;
            case "3DCOMMENT":
                displayNameList.add("comment");
                displayNameList.add("comment");
                break;
            case "DESIGN":
                displayNameList.add("design");
                displayNameList.add("3DDesign");
                break;
            case "3DDESIGN":
                displayNameList.add("3ddesign");
                displayNameList.add("3DDesign");
                break;
            case "SEARCH":
                displayNameList.add("search");
                displayNameList.add("3DSearch");
                break;
            case "3DSEARCH":
                displayNameList.add("3dsearch");
                displayNameList.add("3DSearch");
                break;
            case "3DCOMPUTEORCHESTRATION":
                displayNameList.add("hpc");
                displayNameList.add("3DComputeOrchestration");
                break;
            case "ONEPART":
                displayNameList.add("onepart");
                displayNameList.add("OnePart");
                break;
            case "3DDASHBOARD":
                displayNameList.add("3ddashboard");
                displayNameList.add("3DDashboard");
                break;
            case "3DCOMPASS":
                displayNameList.add("3dcompass");
                displayNameList.add("3DCompass");
                break;
            case "EXCHANGE":
                displayNameList.add("exchange");
                displayNameList.add("exchange");
                break;
            default:
                break;
        }
        return displayNameList;
    }

    /**
     * Keys are trimmed and uppercased before matching, so " drive" and "Drive" both count as
     * public; any name outside this fixed set is not public.
     */
    private boolean isPublicService(String serviceName) {
        switch (serviceName.trim().toUpperCase()) {
            case "3DSWYM" :
            case "SWYM" :
            case "3DSPACE" :
            case "SPACE" :
            case "3DPASSPORT" :
            case "PASSPORT" :
            case "3DCOMPASS":
            case "EXCHANGE":
            case "SOURCING":
            case "PRODSCHEDULING":
            case "GLOBE":
            case "3DMFGWORKORDER":
            case "MATERIALS":
            case "3DNETWORK":
            case "3DDRIVE":
            case "DRIVE":
                return true;
            default:
                return false;
        }
    }

    /**
     * Collapses keys that differ only by case or surrounding spaces, keeping whichever
     * tmpMap.forEach yields first, e.g. "Space" and "SPACE " become one SPACE entry. When both
     * keys of a legacy/official pair exist, two DTOs are appended to serviceDTOList ahead of all
     * other services and both keys leave the returned map.
     */
    private Map<String,String> handleDuplicatedService(Map<String, String> tmpMap, List<ServiceDTO> serviceDTOList) {
        Map<String, String> services = new HashMap<>();
        tmpMap.forEach((key, value) -> {
            String keyToUpper = key.trim().toUpperCase();
            if (!services.containsKey(keyToUpper)) {
                services.put(keyToUpper, value);
            }
        });
        //handle the service official/legacy
        if (services.containsKey("SEARCH") && services.containsKey("3DSEARCH")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("SEARCH",  services.get("SEARCH")));
            // Both members of the SEARCH and PASSPORT pairs go through buildLegacyService, so
            // 3DSEARCH becomes id 3dsearch, name 3DSearch rather than the plain lowercased key.
            serviceDTOList.add(buildLegacyService("3DSEARCH", services.get("3DSEARCH")));
            // Removing both keys keeps the constructor's loop from adding them again as default
            // and mapped DTOs.
            services.remove("SEARCH");
            services.remove("3DSEARCH");
        }
        if (services.containsKey("PASSPORT") && services.containsKey("3DPASSPORT")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("PASSPORT",  services.get("PASSPORT")));
            serviceDTOList.add(buildLegacyService("3DPASSPORT", services.get("3DPASSPORT")));
            services.remove("PASSPORT");
            services.remove("3DPASSPORT");
        }
        if (services.containsKey("DASHBOARD") && services.containsKey("3DDASHBOARD")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("DASHBOARD",  services.get("DASHBOARD")));
            // From this pair on, the second key goes through buildOfficialService, so 3DDASHBOARD
            // gives id and name 3ddashboard only, without the 3DDashboard display name the
            // constructor's mapping would add.
            serviceDTOList.add(buildOfficialService("3DDASHBOARD", services.get("3DDASHBOARD")));
            services.remove("DASHBOARD");
            services.remove("3DDASHBOARD");
        }
        if (services.containsKey("NOTIFICATION") && services.containsKey("3DNOTIFICATIONS")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("NOTIFICATION",  services.get("NOTIFICATION")));
            serviceDTOList.add(buildOfficialService("3DNOTIFICATIONS", services.get("3DNOTIFICATIONS")));
            services.remove("NOTIFICATION");
            services.remove("3DNOTIFICATIONS");
        }
        if (services.containsKey("X_3DPLAN") && services.containsKey("3DPLAN")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("X_3DPLAN",  services.get("X_3DPLAN")));
            serviceDTOList.add(buildOfficialService("3DPLAN", services.get("3DPLAN")));
            services.remove("X_3DPLAN");
            services.remove("3DPLAN");
        }
        if (services.containsKey("MYAPPS") && services.containsKey("3DCOMPASS")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("MYAPPS",  services.get("MYAPPS")));
            serviceDTOList.add(buildOfficialService("3DCOMPASS", services.get("3DCOMPASS")));
            services.remove("MYAPPS");
            services.remove("3DCOMPASS");
        }
        if (services.containsKey("MESSAGING") && services.containsKey("3DMESSAGING")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("MESSAGING",  services.get("MESSAGING")));
            serviceDTOList.add(buildOfficialService("3DMESSAGING", services.get("3DMESSAGING")));
            services.remove("MESSAGING");
            services.remove("3DMESSAGING");
        }
        if (services.containsKey("DESIGN") && services.containsKey("3DDESIGN")) {
            //build official and legacy service then addd them to service list
            serviceDTOList.add(buildLegacyService("DESIGN",  services.get("DESIGN")));
            serviceDTOList.add(buildOfficialService("3DDESIGN", services.get("3DDESIGN")));
            services.remove("DESIGN");
            services.remove("3DDESIGN");
        }
        // A key whose partner is absent stays here and gets the constructor's handling; e.g.
        // SEARCH alone yields both search/3DSearch and search/search.
        return services;
    }

    /**
     * Known keys take id and display name from the mapping and the public flag from the mapped id,
     * e.g. 3DPASSPORT gives 3dpassport/3DPassport, public; unknown keys such as MYAPPS fall back
     * to myapps, not public.
     */
    private ServiceDTO buildLegacyService(String key, String value) {
        List<String> listServices = serviceDisplayNameIsPublicMapping(key);
        ServiceDTO dto = new ServiceDTO();
        if (listServices != null && !listServices.isEmpty() && listServices.size() == 2) {
            dto.setId(listServices.get(0));
            dto.setName(listServices.get(1));
            dto.setPublic(isPublicService(listServices.get(0)));
            dto.setUrl(value);
        } else {
            dto.setId(key.toLowerCase());
            dto.setName(key.toLowerCase());
            dto.setPublic(isPublicService(key));
            dto.setUrl(value);
        }
        return dto;
    }

    /**
     * Id and name are both the lowercased key and the public flag comes from the key itself, e.g.
     * 3DCOMPASS gives 3dcompass, public.
     */
    private ServiceDTO buildOfficialService(String key, String value) {
        ServiceDTO dto = new ServiceDTO();
        dto.setId(key.toLowerCase());
        dto.setName(key.toLowerCase());
        dto.setPublic(isPublicService(key));
        dto.setUrl(value);
        return dto;
    }

    /**
     * Supply an url for a given platform/service
     * @param platformName service platform (ex:3DCompass)
     * @param serviceName name of the desired service (ex MyApps)
     * @return url
     */
    public String getServiceUrl(String platformName, String serviceName) throws RegistryClientException {
        //looking for the desired platform
        for (PlatformDTO platformDTO : this.platforms) {
            // Only the first platform whose id or name matches is searched; if it has no matching
            // service, service-not-found is thrown even when a later platform with the same name
            // would match.
            if (platformDTO.getId().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())
                    || platformDTO.getName().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())) {
                //get service with the desired name
                for (ServiceDTO serviceDTO : platformDTO.getServices()) {
                    // Services are tried in list order, so paired DTOs come first, then each key's
                    // mapped DTO before its default one; the first match's URL is returned.
                    if (serviceName.toUpperCase().equalsIgnoreCase(serviceDTO.getName().toUpperCase())
                            || serviceName.toUpperCase().equalsIgnoreCase(serviceDTO.getId().toUpperCase())
                            || serviceDTO.matchLegacyCustomServiceName(serviceName) ) {
                        return serviceDTO.getUrl();
                    }
                }
                throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired service (%s) is not found in the result of this request", serviceName));
            }
        }
        //the platform is not in the result
        throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired platform (%s) is not found in the result of this request", platformName));
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @return the platforms
     */
    public List<PlatformDTO> getPlatforms() {
        return platforms;
    }

    /**
     * @param platforms the platforms to set
     */
    public void setPlatforms(List<PlatformDTO> platforms) {
        // Stores the given list itself, so caller changes show here; a null list makes dump and
        // the lookups throw NullPointerException.
        this.platforms = platforms;
    }
}
