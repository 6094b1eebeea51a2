/*
 * Looks up platform and service listings from a remote HTTP registry and keeps each answer in one
 * in-memory cache, keyed by user name, platform id or service URL depending on the call. Public
 * lookups validate their input, read the cache, and on a miss, an expired entry or a failed check
 * they build a GET request from the configured server URL. The shared Requester then executes and
 * parses that request. Lower-level failures are rewrapped as RegistryClientException with an error
 * code and the original stack trace. The server URL must be set through setUrl before the lookups
 * that call checkClient.
 */
package com.lanvebex.registry.client;

import com.lanvebex.registry.client.InMemoryCacheV2.CacheObject;
import com.lanvebex.registry.client.RegistryClientException.ErrorCodes;
import com.lanvebex.registry.client.exceptions.CircuitBreakerActiveException;
import com.lanvebex.registry.client.exceptions.CompassServerException;
import com.lanvebex.registry.client.exceptions.InputException;
import com.lanvebex.registry.client.exceptions.RegistryClientCacheException;
import com.lanvebex.registry.client.exceptions.RegistryServerException;
import com.lanvebex.registry.client.tools.Requester;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every caller of the single instance shares its mutable state: the server URL, the cache, and the
 * requester, whose parser flag each request builder sets just before the request is executed.
 */
public class RegistryClient implements IRegistryClient {

	private static final Logger logger = LoggerFactory.getLogger(RegistryClient.class);

	/**
	 * Base URL with at most one trailing slash removed by setUrl; substring and suffix tests on it
	 * choose the request layout.
	 */
	private String serverUrl;
	/**
	 * Fixed path pieces appended to serverUrl: the service-management path for authenticated
	 * calls, the registry-management path used as a fallback, and the services API suffix.
	 */
	private String compassServiceManagementBaseUrl;
	private String compassRegistryManagementBaseURl;
	private String getServicesUrlSuffix;
	
	@Deprecated
	private String user;
	
	/**
	 * One cache serves every lookup kind, so user names, platform ids and service URLs share one
	 * key space; entries are read through getPlatforms, getServiceDTO, getLastModified and
	 * getLastCheckSince.
	 */
	private InMemoryCacheV2<String, CacheObject> cacheV2;

	/**
	 * Performs the HTTP calls and parsing; it can be swapped through setRequester, and its parser
	 * flag is state shared by all request builders.
	 */
	private Requester requester;
	
	/**
	 * Private so that instances come only from Holder; serverUrl stays null here, so checkClient
	 * rejects calls until setUrl runs.
	 */
	private RegistryClient() {
		logger.trace("Start init client from RegistryClient");
		compassServiceManagementBaseUrl = "/resources/AppsMngt";
		compassRegistryManagementBaseURl = "/resources/AppsMngtRegistry";
		getServicesUrlSuffix = "/api/v1/services";
		cacheV2 = new InMemoryCacheV2<>();
		requester = new Requester();
		logger.trace("End init client from RegistryClient");
	}

	/**
	 * Returns the same instance on every call; Holder is initialized only when this line first
	 * reads its field, and the JVM runs that class initialization once, even under concurrent
	 * first calls.
	 */
	public static RegistryClient getInstance() {
		return Holder.registryClient;
	}

	private static class Holder {
		private static final RegistryClient registryClient = new RegistryClient();
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public synchronized PlatformsDTO getServices(String userName, String ticket) throws RegistryClientException {
		// The method is synchronized, so two calls on this instance run one at a time through the
		// read, remove and recompute steps below.
		logger.info("Using Registry client : to retrieve services for the authenticated user with name, {}", userName);
		
		try {
			// The server URL check comes before argument validation; an InputException from either
			// check becomes INPUT_ERROR.
			checkClient();
		} catch (InputException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.INPUT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		try {
			InputValidator.check(userName, ticket);
		} catch (InputException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.INPUT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		CacheObject cacheObject = null;
		CacheObject cacheObjectFetched = null;

		try {
			// A hit does not end the call: a present entry is refetched below every time, with its
			// last-modified value sent so that an unchanged answer can reuse the old entry.
			cacheObject = cacheV2.getValue(userName);
		} catch (RegistryClientCacheException e1) {
			logger.error("Failed to get cache object for authenticated user name as key : {} caused by {}", userName, e1);
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CACHE_ERROR,
					e1.getMessage());
			registryException.setStackTrace(e1.getStackTrace());
			throw registryException;
		}

		// On a miss the supplier gets no previous entry, so lastModified stays null and the fresh
		// result is the one returned.
		if (cacheObject == null) {
			try {
				cacheObjectFetched = cacheV2.getValueAndComputeIfAbsent(userName,
						() -> computePlatformsForAuthenticatedUser(ticket, null,userName));
			} catch (RegistryClientCacheException e) {
				logger.error("Failed to get or compute value from cache for the authenticated user as key : {}",
						userName);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			}

		} else {
			// The copy is needed because cacheObject is assigned twice, so it is not effectively
			// final and the lambda below cannot capture it.
			CacheObject cacheObjectToCompute = cacheObject;

			try {
				logger.debug("Remove temporarily the cache object that could be expired with key : {}, and last modified date : {}",
						userName, getLastModified(cacheObjectToCompute));
				// Removing first makes the key absent so that the supplier runs; the supplier
				// receives the old entry and may return it unchanged when the server reports the
				// same last-modified value.
				cacheV2.remove(userName, cacheObject);
				cacheObjectFetched = cacheV2.getValueAndComputeIfAbsent(userName, () -> computePlatformsForAuthenticatedUser(ticket,
						cacheObjectToCompute,userName));
			} catch (RegistryClientCacheException e) {
				logger.error(
						"Failed to remove a cache object or compute if absent with key : {}",
						userName);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			}
		}

		logger.info("Retrieve services for the authenticated user with name {} : done",userName);
		// The answer is whatever the cache returned for the key: either the fresh result or the
		// reused old entry.
		return cacheObjectFetched.getPlatforms();
	}

	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists(String serviceName, String url) throws RegistryClientException {
		logger.info("Using Registry client : to validate the Url [{}] exists for the serviceName [{}]",url,serviceName);
		
		try {
			// Both url and serviceName must pass the validator; the cache key is the url alone, so
			// the stored service name is compared separately below.
			InputValidator.check(Arrays.asList(url, serviceName));
		} catch (InputException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.INPUT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		CacheObject cacheObject;

		try {
			cacheObject = cacheV2.getValue(url);
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to get the value from cache for url as key : {}", url);
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CACHE_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		// Three paths end in a fetch: an expired entry, an entry whose URL or name differs
		// ignoring case, and no entry with a service part. Each returns false when the fetch
		// yields null. Otherwise each returns true only when the fetched service has both a URL
		// and a name.
		if (cacheObject != null && cacheObject.getServiceDTO() != null) {
			// check of service instance if expired
			if (isExpired(cacheObject)) {
				// cache expired so trigger computation
				logger.debug("Check necessary for the result found in cache  : {}, computation will be triggered", url);
				CacheObject newValue = computeServiceAndUrlUsingAPIPublic(url, serviceName);

				if (newValue == null) {
					return false;
				}

				// The fetched value is handed to setValueIfAbsent, and the answer is taken from
				// that fetched value, not from what the cache now holds.
				cacheV2.setValueIfAbsent(url, newValue);
				ServiceDTO service = newValue.getServiceDTO();

				return (service.getUrl() != null && service.getName() != null) ;
			} else {

				// cache not expired
				if (url.equalsIgnoreCase(cacheObject.getServiceDTO().getUrl()) && serviceName.equalsIgnoreCase(cacheObject.getServiceDTO().getName())) {
					// cache valid
					logger.debug("Result retrieved from cache with key : {}", url);
					return true;
				} else {

					// cache object does not correspond, trigger computation
					CacheObject newValue = computeServiceAndUrlUsingAPIPublic(url, serviceName);

					if (newValue == null) {
						return false;
					}

					cacheV2.setValueIfAbsent(url, newValue);
					ServiceDTO service = newValue.getServiceDTO();

					return (service.getUrl() != null && service.getName() != null);
				}
			}
		} else {
			// cache object is null, trigger computation
			logger.debug("Result not found in cache with key : {}, computation will be triggered", url);
			// This path is also taken when an entry exists under this key but has no ServiceDTO.
			CacheObject newValue = computeServiceAndUrlUsingAPIPublic(url, serviceName);

			if (newValue == null) {
				return false;
			}

			cacheV2.setValueIfAbsent(url, newValue);
			ServiceDTO service = newValue.getServiceDTO();

			return (service.getUrl() != null && service.getName() != null);
		}
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public synchronized PlatformsDTO getServicesByPlatformNoAuth(String platformId) throws RegistryClientException {
		// Synchronized like getServices; the two-argument overload sends all of its fetches
		// through this method.
		logger.info("Using Registry client : to retrieve services with public id for the platform : {}" , platformId);
		
		try {
			checkClient();
		} catch (InputException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.INPUT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		try {
			InputValidator.check(Collections.singletonList(platformId));
		} catch (InputException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.INPUT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		CacheObject cacheObjectFetched = null;

		try {
			// On a miss the supplier fetches with neither a last-modified value nor a previous
			// entry; a hit or a fresh result is checked the same way below.
			cacheObjectFetched = cacheV2.getValueAndComputeIfAbsent(platformId,
					() -> computePlatformsUsingAPIPublic(platformId, null, null));
		} catch (RegistryClientCacheException e1) {
			logger.error(
					"Failed to get or compute value from cache for tenant as key : {} and using server url : {}",
					platformId, serverUrl);
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CACHE_ERROR,
					e1.getMessage());
			registryException.setStackTrace(e1.getStackTrace());
			throw registryException;

		}

		boolean expired = false;
		boolean valide = true;

		// Even a just-fetched entry goes through both checks: its lastCheckSince decides expiry,
		// and isValid requires a URL on every service of the platform.
		expired = isExpired(cacheObjectFetched);
		valide = isValid(cacheObjectFetched, platformId);

		if (expired || !valide) {

			// The stale entry is kept in a map that serves two purposes: it goes to the requester
			// with its last-modified value, and it is the fallback if recomputing fails.
			Map<String, CacheObject> expiredCache = new HashMap<>();
			expiredCache.put(platformId, cacheObjectFetched);

			try {
				String lastModified = cacheObjectFetched.getLastModified();

				// Removing first lets the compute supplier run for this key.
				cacheV2.remove(platformId, cacheObjectFetched);
				cacheObjectFetched = cacheV2.getValueAndComputeIfAbsent(platformId,
						() -> computePlatformsUsingAPIPublic(platformId, lastModified, expiredCache));

			} catch (RegistryClientCacheException e) {
				logger.error(
						"Failed to remove a expired cache object and then get or compute value from cache for tenant as key : {} and using server url : {}",
						platformId, serverUrl);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				// The map was filled above, so a cache failure here puts the stale entry back and
				// returns its platforms instead of throwing.
				if (expiredCache.containsKey(platformId)) {
					logger.warn(
							"Expired cache object returned cause by failed to compute new Cache object with exception : ",
							registryException);
					cacheV2.setValueIfAbsent(platformId, expiredCache.get(platformId));

					return expiredCache.get(platformId).getPlatforms();
				} else {
					throw registryException;
				}

			}

		}

		boolean dashboardFound = false;
		// Only the first platform's services are scanned, and the id comparison ignores case.
		for (ServiceDTO service : cacheObjectFetched.getPlatforms().getPlatforms().get(0).getServices()) {
			if (service.getId().equalsIgnoreCase("3DDASHBOARD")) {
				dashboardFound = true;
				break;
			}
		}

		// a platform without 3DDASHBOARD service is considered unknown
		if (!dashboardFound) {
			// The entry is dropped from the cache but still returned by this call; the next call
			// for this platform fetches again.
			logger.debug("The platform found in cache does not have 3DDASHBOARD service, so is considered as an unknown platform, it will be removed from cache : {}", cacheObjectFetched.getPlatforms()
					.dump());
			// invalidate
			clearCache(platformId);
		}

		logger.info("Retrieve services for the platform {} with public id : done" , platformId);
		return cacheObjectFetched.getPlatforms();
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public PlatformsDTO getServicesByPlatformNoAuth(String platformId, String serviceId) throws RegistryClientException {
		// Not synchronized itself; every fetch goes through the synchronized single-argument
		// overload, which also refreshes the cache.
		logger.info("Using Registry client : to retrieve services with public id for the platform : {} and service : {}" ,platformId,serviceId);
		
		try {
			InputValidator.check(Arrays.asList(platformId, serviceId));
		} catch (InputException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.INPUT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		CacheObject cacheObject;

		try {
			// A plain read without computing, so a miss falls through to the full platform fetch
			// below.
			cacheObject = cacheV2.getValue(platformId);
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to get the value from cache for tenant as key : {}", platformId);
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CACHE_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}

		if (cacheObject != null && cacheObject.getPlatforms() != null) {
			// check of service instance if expired or invalid
			boolean expired = isExpired(cacheObject);
			boolean valid = isValid(cacheObject, platformId);
			// An expired or invalid entry causes the whole platform to be refetched, and the
			// service is picked out of the result.
			if (expired || !valid) {
				// cache expired so trigger computation
				logger.debug("Check necessary for the result found in cache  : {}, computation will be triggered", platformId);
				return getServicesByPlatformNoAuth(platformId).findService(platformId, serviceId);
			} else {

				// cache not expired

				if (cacheObject.getPlatforms().containService(platformId, serviceId)) {
					// cache valid
					logger.debug("Result retrieved from cache with key : {}", platformId);
					return cacheObject.getPlatforms().findService(platformId, serviceId);
				} else {
					logger.debug("Platform found but Service not found in cache with key : {}, {} then recompute the entire platform", platformId, serviceId);
					// cache object does not correspond, trigger computation
					Map<String, CacheObject> temp = new HashMap<>();
					// The old entry is kept so it can be restored if the refetch fails.
					temp.put(platformId, cacheObject);

					// remove old object
					try {
						// Removal failures are only logged. The refetch below then finds the old
						// entry still cached, so it returns those same platforms unless that entry
						// is now expired or invalid.
						cacheV2.remove(platformId, cacheObject);
					} catch (RegistryClientCacheException e) {
						logger.error("Failed to remove the cache object from cache with key and object : {}",
								platformId, cacheObject);
					}
					
					try {
						return getServicesByPlatformNoAuth(platformId).findService(platformId, serviceId);
					}catch(RegistryClientException e) {
						logger.debug("Fail to retrieve data from server for tenant key : {} then reput the previous cacheObject in cache : {}",platformId,temp.get(platformId));
						// Restores the old entry and answers from it, so a RegistryClientException
						// from the refetch does not reach the caller.
						cacheV2.setValueIfAbsent(platformId, temp.get(platformId));
						return cacheObject.getPlatforms().findService(platformId, serviceId);
					}					

				}
			}
		} else {

			// cache object is null, trigger computation
			logger.debug("Result not found in cache with key : {}, computation will be triggered", platformId);
			return getServicesByPlatformNoAuth(platformId).findService(platformId, serviceId);

		}
	}

	private HttpGet buildGetServiceRequest(String url, String serviceName) throws RegistryClientException {
		String httpUrl = "";
		HttpGet request = null;

		// String.format inserts both values into the query string as given; for example, url "h/a"
		// and service "s" give "/api/v1/exists?url=h/a&service=s".
		String getServiceAPI = String.format("/api/v1/exists?url=%s&service=%s", url, serviceName);

		// Three layouts are possible. An on-premise suffix adds the registry-management path. The
		// cloud form probes a derived registry host and uses it when healthy, otherwise the
		// management path. Any other URL gets the API path directly. Every branch turns the
		// requester's registry parser on.
		if (isCompassOnPremiseBaseUrl()) {
			logger.debug("The current server url is set to OnPremise 3DCompass service base url : {}", serverUrl);
			requester.setUseRegistryParser(true);
			httpUrl = serverUrl + compassRegistryManagementBaseURl + getServiceAPI;
		} else if (isCompassCloudBaseUrl()) {
			logger.debug("The current server url is set to 3DCompass service cloud base url : {}", serverUrl);
			String registryBaseURL =serverUrl.replace("apps", "registry");
			String serviceRegistryUrl = registryBaseURL.substring(0,registryBaseURL.lastIndexOf("/"));
			// A failed probe or a status other than 200 sends this request to the management path
			// on serverUrl instead.
			boolean isServiceAlive = checkServiceRegistryHealth(serviceRegistryUrl);

			requester.setUseRegistryParser(true);
			if (isServiceAlive) {
				httpUrl = serviceRegistryUrl + getServiceAPI;
			} else {
				httpUrl = serverUrl + compassRegistryManagementBaseURl + getServiceAPI;
			}

		} else {
			logger.debug("The current server url is set to : {}", serverUrl);
			requester.setUseRegistryParser(true);
			httpUrl = serverUrl + getServiceAPI;
		}
		request = new HttpGet(httpUrl);

		if (logger.isDebugEnabled()) {
			logger.debug("Final url computed for this request is : {}", request.getURI());
		}

		return request;
	}

	private CacheObject computeServiceAndUrlUsingAPIPublic(String url, String serviceName)
			throws RegistryClientException {
		CacheObject cacheObjectComputed = null;

		try {
			HttpGet request = buildGetServiceRequest(url, serviceName);

			// The requester receives url and serviceName to build the CacheObject; each of its
			// checked exceptions maps to one error code below.
			cacheObjectComputed = requester.executeServiceExistsApi(request, url, serviceName);
		} catch (CircuitBreakerActiveException e) {
			logger.info("Current server url set to : {}", serverUrl);
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.CIRCUIT_BREAKER_OPEN,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (IOException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CLIENT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (CompassServerException e) {
			logger.info("Current server url set to : {}", serverUrl);

			RegistryClientException registryException = new RegistryClientException(ErrorCodes.COMPASS_SERVER_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (RegistryClientCacheException e) {

			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CACHE_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (RegistryServerException e) {
			logger.info("Current server url set to : {}", serverUrl);

			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_SERVER_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}
		return cacheObjectComputed;
	}

	/**
	 * Uses the same error mapping as computeServiceAndUrlUsingAPIPublic; lastModified and the
	 * expired-entry map are passed to the requester and are both null on a first fetch.
	 */
	private CacheObject computePlatformsUsingAPIPublic(String platformId, String lastModified,
			Map<String, CacheObject> cacheObjectExpired) throws RegistryClientException {
		CacheObject cacheObjectComputed = null;

		try {
			HttpGet request = buildGetPlatformInstanceRequest(platformId);

			cacheObjectComputed = requester.execute(request, cacheObjectExpired, platformId, lastModified);
		} catch (CircuitBreakerActiveException e) {
			logger.info("Current server url set to : {}", serverUrl);
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.CIRCUIT_BREAKER_OPEN,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (IOException e) {
			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CLIENT_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (CompassServerException e) {
			logger.info("Current server url set to : {}", serverUrl);

			RegistryClientException registryException = new RegistryClientException(ErrorCodes.COMPASS_SERVER_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (RegistryClientCacheException e) {

			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_CACHE_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		} catch (RegistryServerException e) {
			logger.info("Current server url set to : {}", serverUrl);

			RegistryClientException registryException = new RegistryClientException(ErrorCodes.REGISTRY_SERVER_ERROR,
					e.getMessage());
			registryException.setStackTrace(e.getStackTrace());
			throw registryException;
		}
		return cacheObjectComputed;
	}

	/**
	 * Used by getServices as its cache supplier; it receives the previous entry, or null on a
	 * miss, to decide whether that entry can be reused.
	 */
	@Deprecated
	private CacheObject computePlatformsForAuthenticatedUser(String ticket, CacheObject cacheObjectExpired,String userName)
			throws RegistryClientException {
		String httpUrl = "";
		HttpGet request = null;
		CacheObject cacheObjectComputed = null;
		String lastModified = null;

		// Checked before the "apps" test, so a URL containing both "registry" and "apps" is
		// rejected.
		if (isRegistryServerUrl()) {
			logger.debug("The current server url is set to 3DRegistry service url : {}", serverUrl);
			// registry server url not accepted for authenticated user call
			throw new RegistryClientException(ErrorCodes.INPUT_ERROR,
					"The given server url is 3DRegistry, currently only 3DCompass service url is accepted for authenticated calls. The current server url is : "
							+ serverUrl);
		}
		if (isCompassServerUrl()) {
			// Compass server url
			logger.debug("The current server url is set to 3DCompass service url : {}", serverUrl);
			// The ticket travels in the query string, while the debug log below prints the URL
			// without it.
			httpUrl = serverUrl + compassServiceManagementBaseUrl + getServicesUrlSuffix + "?ticket=" + ticket;

			requester.setUseRegistryParser(false);
			
			if (cacheObjectExpired != null) {
				// add last modified in the request
				lastModified = getLastModified(cacheObjectExpired);
			}
			
			request = new HttpGet(httpUrl);
			// Sends the previous last-modified value, which is null when there is no previous
			// entry.
			request.setHeader("last-modified", lastModified);

			if (logger.isDebugEnabled()) {
				logger.debug("Final url computed for this request is : {}", serverUrl + compassServiceManagementBaseUrl + getServicesUrlSuffix);
				logger.debug("Header last modified set to : {}", lastModified);			
			}
			
			try {
				cacheObjectComputed = requester.execute(request, null, "", lastModified);
				
				// Keeps the old entry when a previous last-modified value exists and the response
				// carries no different non-empty value. For example, old "A" with new "A", an
				// empty value or a null result keeps the old entry, while old "A" with new "B", or
				// old null, returns the new result.
				if (null != lastModified && !lastModified.isEmpty() && !(null != cacheObjectComputed && null != cacheObjectComputed.getLastModified() && !cacheObjectComputed.getLastModified().isEmpty()
						&& !cacheObjectComputed.getLastModified().equalsIgnoreCase(lastModified))) {
					logger.debug("The cache object with key {} was up to date, last modified date is still : {}", userName,getLastModified(cacheObjectExpired));
					return cacheObjectExpired;
				}else {
					logger.debug("Content has been modified or new content for the user {}, last modified date is now set to : {}", userName,getLastModified(cacheObjectComputed));
					return cacheObjectComputed;		
				}
			} catch (CircuitBreakerActiveException e) {
				logger.error("Requester execute threw exception",e);
				RegistryClientException registryException = new RegistryClientException(ErrorCodes.CIRCUIT_BREAKER_OPEN,
						e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			} catch (IOException e) {
				logger.error("Requester execute threw exception",e);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.REGISTRY_CLIENT_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			} catch (CompassServerException e) {
				logger.error("Requester execute threw exception",e);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.COMPASS_SERVER_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			} catch (RegistryClientCacheException e) {
				logger.error("Requester execute threw exception",e);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.REGISTRY_CACHE_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			} catch (RegistryServerException e) {
				logger.error("Requester execute threw exception",e);
				RegistryClientException registryException = new RegistryClientException(
						ErrorCodes.REGISTRY_SERVER_ERROR, e.getMessage());
				registryException.setStackTrace(e.getStackTrace());
				throw registryException;
			}
		} else {
			throw new RegistryClientException(ErrorCodes.INPUT_ERROR,
					"The given server url is invalide, 3DRegistry or 3DCompass service url is accepted. The current server url is : "
							+ serverUrl);
		}

	}

	/**
	 * Ages an entry from its lastCheckSince string, parsed in the layout Date.toString produces; a
	 * missing or unparsable value leaves lastChecked at now, so the age is about 0 ms and the
	 * entry counts as fresh.
	 */
	private boolean isExpired(CacheObject cacheObject) {

		Date lastChecked = null;
		Date currentTime = new Date();
		lastChecked = new Date();
		String cacheLastModifiedDate = cacheObject.getLastCheckSince();

		try {
			lastChecked = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").parse(cacheLastModifiedDate);
		} catch (ParseException | NullPointerException e) {
			logger.error("RegistryClient failed to parse lastModified value : {}", e.getMessage());
		}

		long mSec = currentTime.getTime() - lastChecked.getTime();
		// The threshold is drawn anew on each call between 7,200,000 and 7,300,000 ms, so an entry
		// aged 7,250,000 ms may be judged either way on different calls.
		long expiredTime = this.getCacheLifeTime(7300000, 7200000);

		if (mSec > expiredTime) {
			logger.debug("Cache value expired : {} ms", mSec);
			return true;
		} else {
			logger.debug("Cache value is valid : {} ms", mSec);
			return false;
		}
	}

	/**
	 * Checks that every service of the platform in the cache object has a url.
	 */
	private boolean isValid(CacheObject cacheObject, String platformName) {

		// specific verification case for OnPremise platform
		try {
			// When the lookup used another id but the entry holds exactly one platform matching
			// OnPremise ignoring case, the check looks up OnPremise instead; any exception here is
			// only logged.
			if (!platformName.equals("OnPremise") && cacheObject.getPlatforms().getPlatforms().size() == 1
					&& cacheObject.getPlatforms().containPlatformIgnoreCase("OnPremise")) {
				logger.debug(
						"OnPremise case detect : overide platformName from {}, to OnPremise for validation step",
						platformName);
				platformName = "OnPremise";
			}
		} catch (Exception e) {
			logger.debug("Failed to validate OnPremise case caused by : {}",e);
		}

		try {

			// Any exception while finding the platform or walking its services counts as invalid,
			// which makes the callers refetch.
			for (ServiceDTO service : cacheObject.getPlatforms().findPlatform(platformName).getServices()) {

				if (service.getUrl() == null || service.getUrl().isEmpty()) {
					logger.debug(
							"The platform found in cache has an empty url for the service : {}, it will be removed and recomputed : {}",
							service.getId(), cacheObject.getPlatforms().dump());
					return false;
				}
			}
		} catch (Exception e) {
			logger.debug(
					"Failed to validate cache value with key : {} and value : {}, it will be removed and recomputed : {}  caused by",
					platformName, cacheObject.getPlatforms().dump(), e);
			return false;
		}

		return true;
	}

	/**
	 * 
	 * @param max
	 * @param min
	 * @return pick and return a random number between max value and min value
	 */
	public int getCacheLifeTime(int max, int min) {
		// nextInt(max - min + 1) yields 0 to max - min, so with 7300000 and 7200000 the result
		// lies between 7,200,000 and 7,300,000 inclusive; max must not be below min.
		return (new Random().nextInt(max - min + 1) + min);
	}

	private boolean checkServiceRegistryHealth(String baseUrl) {
		boolean serviceAlive = false;
		// Probes baseUrl plus "/service/health"; only status 200 counts as alive.
		HttpGet request = new HttpGet(baseUrl + "/service/health");

		if (logger.isDebugEnabled()) {
			logger.debug("Registry service health check url computed is : {}", request.getURI());
		}

		try {

			int statusCode = requester.executeAndResturnStatusCode(request);
            if (statusCode == 200) {
                serviceAlive = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("Registry service is up and running");
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Registry service is unavailable, status code is : {}", statusCode);
                }
            }
		} catch (CircuitBreakerActiveException e) {
			logger.debug("Failed to check registry service health, caused by : service breaker is open due to multiple attempt, is Service 3DRegistry alive ?");
			// Resets the requester's breaker after a failed probe, before the caller falls back to
			// the management URL through the same requester.
			requester.getBreaker().reset();

		} catch (Exception e) {
			logger.error("Failed to check registry service health, caused by : ",e);
			requester.getBreaker().reset();
		}

		return serviceAlive;

	}

	private void checkClient() throws InputException {

		// A URL made only of whitespace counts as unset.
		if (serverUrl == null || serverUrl.trim().isEmpty()) {
			String message = "RegistryClient : server url not set, please set it with the method setUrl(String serverUrl) !";
			logger.error(message);
			throw new InputException(message);
		}
	}

	/**
	 * Returns null for a null entry by catching the NullPointerException, so callers can pass a
	 * previous entry even when there is none.
	 */
	private String getLastModified(CacheObject cacheObject) {
		String lastModified = null;

		try {
			lastModified = cacheObject.getLastModified();
		} catch (NullPointerException e) {
			return lastModified;
		}

		return lastModified;
	}

	/**
	 * Uses the same three URL layouts as buildGetServiceRequest, with the platform id appended to
	 * the query as given.
	 */
	private HttpGet buildGetPlatformInstanceRequest(String platformId) throws RegistryClientException {
		String httpUrl = "";
		HttpGet request = null;

		String getPlatformInstanceAPI = "/api/v1/platform/instance?id=" + platformId;

		if (isCompassOnPremiseBaseUrl()) {
			logger.debug("The current server url is set to OnPremise 3DCompass service base url : {}", serverUrl);
			requester.setUseRegistryParser(true);
			httpUrl = serverUrl + compassRegistryManagementBaseURl + getPlatformInstanceAPI;
		} else if (isCompassCloudBaseUrl()) {
			logger.debug("The current server url is set to 3DCompass service cloud base url : {}", serverUrl);
			// Derives the registry host in the same way as buildGetServiceRequest.
			String registryBaseURL =serverUrl.replace("apps", "registry");
			String serviceRegistryUrl = registryBaseURL.substring(0,registryBaseURL.lastIndexOf("/"));
			boolean isServiceAlive = checkServiceRegistryHealth(serviceRegistryUrl);

			requester.setUseRegistryParser(true);
			if (isServiceAlive) {
				httpUrl = serviceRegistryUrl + getPlatformInstanceAPI;
			} else {
				httpUrl = serverUrl + compassRegistryManagementBaseURl + getPlatformInstanceAPI;
			}
		} else {
			logger.debug("The current server url is set to : {}", serverUrl);
			requester.setUseRegistryParser(true);
			httpUrl = serverUrl + getPlatformInstanceAPI;
		}
		request = new HttpGet(httpUrl);

		if (logger.isDebugEnabled()) {
			logger.debug("Final url computed for this request is : {}", request.getURI());
		}

		return request;
	}


	/**
	 * A substring test, so any URL containing "apps" anywhere passes.
	 */
	private boolean isCompassServerUrl() {
		if (serverUrl.contains("apps")) {
			return true;
		}
		return false;
	}

	private boolean isCompassCloudBaseUrl() {
		// Needs the "apps" substring plus a case-insensitive suffix match, with or without one
		// trailing slash.
		if (serverUrl.contains("apps")
				&& (serverUrl.toUpperCase().endsWith("ENOVIA") || serverUrl.toUpperCase().endsWith("ENOVIA/"))) {
			return true;
		}
		return false;
	}

	private boolean isCompassOnPremiseBaseUrl() {
		// The suffix test ignores case and accepts one trailing slash, which setUrl normally
		// strips already.
		if (serverUrl.toUpperCase().endsWith("3DSPACE") || serverUrl.toUpperCase().endsWith("3DSPACE/")) {
			return true;
		}
		return false;
	}

	private boolean isRegistryServerUrl() {
		// A substring test, so "registry" anywhere in the URL, including the path, matches.
		if (serverUrl.contains("registry")) {
			return true;
		}
		return false;
	}

	public void clearCache() {
		logger.info("Clear Cache method called explicitely by Client user");
		// Drops every entry, whatever kind of lookup stored it.
		cacheV2.clear();

	}

	public void clearCache(String platformName) {
		logger.info("Clear platform with name : {} in Cache",platformName);

		try {
			// Removes the key together with the value currently stored; any cache key works here,
			// including a user name or a service URL.
			CacheObject cacheObjectExisting = cacheV2.getValue(platformName);
			cacheV2.remove(platformName, cacheObjectExisting);
		} catch (RegistryClientCacheException e) {
			logger.error("Failed to remove the cache entry with key {}, caused by ", platformName, e);
		}

	}

	@Deprecated
	public String getCompassUrl() {
		return serverUrl;
	}

	public String getUrl() {
		return serverUrl;
	}

	@Deprecated
	public void setCompassUrl(String url) {
		if (url.endsWith("/")) {
			url = url.substring(0, url.lastIndexOf("/"));
		}
		this.serverUrl = url;
	}

	@Override
	public void setUrl(String url) {
		// Same normalization as setCompassUrl; a null url throws NullPointerException from
		// endsWith, and cached entries are kept when the URL changes.
		if (url.endsWith("/")) {
			url = url.substring(0, url.lastIndexOf("/"));
		}
		this.serverUrl = url;
	}

	@Deprecated
	public String getUser() {
		return user;
	}

	/**
	 * @return the underlying cache
	 */
	InMemoryCacheV2<String, CacheObject> getCache() {
		// Package-private, and returns the live cache, so changes made through it affect every
		// lookup.
		return cacheV2;
	}

	/**
	 * @return the requester
	 */
	public Requester getRequester() {
		return requester;
	}

	/**
	 * @param requester the requester to set
	 */
	public void setRequester(Requester requester) {
		// Replaces the requester for all later calls; the parser flag is set on whichever
		// requester is current when a request is built.
		this.requester = requester;
	}

	@Deprecated
	public String getServicesForAuthenticatedUserApi() {
		// Only warns for a registry URL, and builds the path without the ticket parameter that
		// computePlatformsForAuthenticatedUser adds.
		if (isRegistryServerUrl()) {
			logger.warn("The current server url is set to 3DRegistry service url : {}", serverUrl);
		}
		return serverUrl + compassServiceManagementBaseUrl + getServicesUrlSuffix;
	}

	

}
