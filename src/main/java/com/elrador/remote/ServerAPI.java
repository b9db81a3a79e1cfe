/*
 * Wraps one shared Apache HttpClient for calls to a remote API server and to local servers. It
 * builds the client with timeouts, a connection pool, a retry handler and a periodic
 * idle-connection cleaner, then offers typed calls such as list, info, quota and song or album
 * changes. Most calls go getAPIResponse, then callAPI (which signs the parameter map via
 * Authentication), then executeRequest (which adds a local server's id, retries protocol errors
 * and builds the URL in setURLAndParams), then the shared client. APIHelper parses bodies into
 * maps, and finishResponse releases each connection. configureHttpzScheme adds an "httpz" scheme
 * to the same connection manager, and its hostname check accepts a peer only when the certificate
 * CN is a server id the delegate maps to the host.
 */
package com.elrador.remote;

import android.content.Context;
import android.util.Log;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.utils.APIHelper;
import com.elrador.utils.SafeRunnable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class ServerAPI {
	private static final String TAG = ServerAPI.class.getSimpleName();

	/**
	 * Socket buffer size in bytes, applied by initializeClient.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Statuses that getAPIResponse and list treat as success. list returns null for 304 before
	 * checking this set, while getAPIResponse parses a 304 or 206 body the same way as a 200.
	 */
	public static final Set<Integer> ACCEPTABLE_STATUSES = new HashSet<Integer>() {
		{
			add(HttpStatus.SC_OK);
			add(HttpStatus.SC_NOT_MODIFIED);
			add(HttpStatus.SC_PARTIAL_CONTENT);
		}
	};
	/**
	 * Client-error statuses 400, 401, 403, 404, 406 and 410, held as a set for membership checks.
	 */
	public static final Set<Integer> DONT_RETRY_FAILURE_STATUSES = new HashSet<Integer>() {
		{
			add(HttpStatus.SC_NOT_FOUND);
			add(HttpStatus.SC_BAD_REQUEST);
			add(HttpStatus.SC_FORBIDDEN);
			add(HttpStatus.SC_GONE);
			add(HttpStatus.SC_NOT_ACCEPTABLE);
			add(HttpStatus.SC_UNAUTHORIZED);
		}
	};
	
	/**
	 * configureHttpzScheme registers httpz with this value plus one, 7800, as the default port
	 * used when an httpz URI gives none.
	 */
	private static final int HTTPZ_PORT_RANGE_START = 7799;

	/**
	 * Raw codes equal to HttpStatus.SC_FORBIDDEN and SC_NOT_MODIFIED respectively.
	 */
	public static final int NO_PERMS_OTHER = 403;
	public static final int NO_UPLOAD_NECESSARY = 304;

	/**
	 * Status codes outside the standard HTTP range, 602 and 604, with getValue returning the
	 * number.
	 */
	protected enum AdditionalHttpStatus {
		SUCCESS_FILE_NOT_ON_SERVER(602), FAIL_FILE_NOT_ON_SERVER(604);
		int value;

		private AdditionalHttpStatus(int value) {
			this.value = value;
		}

		protected int getValue() {
			return value;
		}
	}

	/**
	 * Parameter keys that addCommonParameters writes into request maps.
	 */
	protected static final String PATH = "path";
	protected static final String REMOTE_ID = "remote_id";
	protected static final String SHARD_KEY = "shard_key";

	/**
	 * Created lazily by getInstance. reset clears it, so the next getInstance builds a new client
	 * and looks up Authentication for the then-current domain.
	 */
	protected static ServerAPI instance;

	/**
	 * initializeClient replaces client and connectionManager together. The httpz scheme lives only
	 * in the manager's registry, so it is lost when the manager is rebuilt.
	 */
	protected DefaultHttpClient client;
	protected ClientConnectionManager connectionManager;
	protected Authentication auth;

	/**
	 * Captures the CN value of an X.500 subject name up to the next comma, e.g. "CN=srv42, O=X"
	 * gives "srv42".
	 */
	private final Pattern X509_CN_SERVERID_PATTERN = Pattern.compile("CN=([^,]+)");

	/**
	 * All timeouts are in milliseconds.
	 */
	public static final int LONG_HTTP_TIMEOUT = 60000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_HTTP_TIMEOUT = 10000;
	public static final int MEDIUM_HTTP_TIMEOUT = 30000;
	public static final int PING_TIMEOUT = 8000;
	public static String NOT_READY = "not_ready";
	public static String LEVEL = "level";

	protected boolean offlineMode = false;
	/**
	 * -1 means no cleaner task is registered. initializeClient unregisters the old id before
	 * registering a new one, so re-initialising never leaves two cleaners running.
	 */
	protected long connectionCleanerRunnableId = -1L;

	/**
	 * Shared canned map returned for HTTP 205 in place of a parsed body. Every caller receives the
	 * same object, so a change made by one caller would be seen by all later 205 results.
	 */
	public static final Map<String, Object> RESET_CONTENT_MAP = new HashMap<String, Object>() {
		{
			put("status", 205);
		}
	};

	/**
	 * The first call runs the constructor, which builds the whole HTTP client and cleaner, so that
	 * cost falls on whichever caller arrives first.
	 */
	public static ServerAPI getInstance() {
		if (instance == null) {
			instance = new ServerAPI();
		}

		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * auth must be set before the client exists because callAPI signs with it and setURLAndParams
	 * resolves API URIs through it.
	 */
	private ServerAPI() {
		auth = Authentication.getAuthentication(BrandSettings.getCurrentDomain());
		initializeClient();
	}
	
	/**
	 * 600000 ms is ten minutes.
	 */
	protected static long PARENT_CREATION_INTERVAL = 600000;
	/**
	 * Synchronized so two re-initialisations cannot interleave while swapping the connection
	 * manager and cleaner registration.
	 */
	private synchronized void initializeClient() {
		HttpParams params = new BasicHttpParams();

		// The pool allows up to 5 connections per route. Connect timeout is 10 s and socket read
		// timeout is 30 s, and these are the defaults that per-request params can override, as
		// ping does.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(5);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, MEDIUM_HTTP_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
		HttpProtocolParams.setUserAgent(params, "ZumoDroid");
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
		schemeRegistry.register(http);
		SSLSocketFactory socketFactory = SSLSocketFactory
				.getSocketFactory();
		// Default SSL factory for https, using the browser-compatible hostname verifier, which
		// accepts wildcard certificate names.
		socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		Scheme https = new Scheme("https", socketFactory, 443);
		schemeRegistry.register(https);

		// On the constructor's call the manager is still null. On later calls, shutting down the
		// old manager closes its pooled connections before it is replaced.
		if (connectionManager != null) {
			connectionManager.shutdown();
			Log.i(TAG, "Shutting down ClientConnectionManager.");
		}
		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		// The same params object goes to the client below, so these settings apply to every
		// request: authentication on, redirects followed, and no Expect: 100-continue handshake.
		HttpClientParams.setAuthenticating(params, true);
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUseExpectContinue(params, false);

		client = new DefaultHttpClient(connectionManager, params);

		// set the retry handler
		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
			// executionCount counts executions so far, so a NoHttpResponseException is retried
			// after attempts 1 and 2 and given up at 3, for at most three tries. Every other
			// IOException is never retried here.
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				boolean shouldRetry = true;
				if (executionCount >= 3) {
					shouldRetry = false;
				} else if (exception instanceof NoHttpResponseException) {
					Log.w(TAG, "NoHttpResponseException caught, executionCount: " + executionCount);
					shouldRetry = true;
				} else {
					Log.w(TAG, "Other exception: " + exception);
					shouldRetry = false;
				}
				return shouldRetry;
			}
		};
		client.setHttpRequestRetryHandler(retryHandler);
		configureProxy();
		
		// The task passed to RunnableManager closes expired connections and connections idle for
		// more than 30 seconds.
		if (connectionCleanerRunnableId != -1L) {
			RunnableManager.getInstance().unregisterRunnable(connectionCleanerRunnableId);
		}
		connectionCleanerRunnableId = RunnableManager.getInstance().registerRunnable(
				new SafeRunnable() {
					public void safeRun() {
						// Reads the connectionManager field when it runs, so after
						// re-initialisation it works on the current manager.
						connectionManager.closeExpiredConnections();
						connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
					}
				}, 
				10000L, 
				null);
	}

	private DefaultHttpClient getClient() {
		return client;
	}

	/**
	 * Adds only non-null values, and a negative remoteId counts as absent, e.g. -1 is left out but
	 * 0 is sent. Skipping nulls also keeps Hashtable callers such as exists from a
	 * NullPointerException on put.
	 */
	private void addCommonParameters(String path, Long remoteId, String shardKey, Map<String, Object> params) {
		if (path != null) {
			params.put(PATH, path);
		}
		if ((remoteId != null) && (remoteId >= 0)) {
			params.put(REMOTE_ID, remoteId);
		}
		if (shardKey != null) {
			params.put(SHARD_KEY, shardKey);
		}
	}


	/**
	 * 
	 * @return true if the server answered the ping, false otherwise
	 */
	public boolean pingNoThrow() {
		return pingNoThrow(null);
	}

	/**
	 * Turns the ServerOfflineException from ping into false. Any other runtime failure still
	 * propagates.
	 */
	public boolean pingNoThrow(String addressHost) {
		boolean pingOK = false;
		try {
			ping(addressHost);
			pingOK = true;
		} catch (ServerOfflineException e) {
			// ok, pingOK = false
		}

		return pingOK;
	}

	public long ping() throws ServerOfflineException {
		return ping(null);
	}
	
	public long ping(String address) throws ServerOfflineException {
		return ping(address, null, true, PING_TIMEOUT);
	}

	/**
	 * Returns round-trip milliseconds, timed from before the request is built until the response
	 * headers arrive, and only for status 200. This call uses the client directly, with no
	 * signature and no executeRequest retry loop.
	 */
	public long ping(String address, LocalServerInfo localServerInfo, boolean useDefaultPort, int connTimeout) throws ServerOfflineException {
		HttpResponse response = null;
		try {
			long startTime = System.currentTimeMillis();
			HttpRequestBase request = new HttpGet();
			// Setting the connection timeout on the request's own params overrides the client's 10
			// s default for this request only, e.g. 8000 ms via PING_TIMEOUT.
			HttpConnectionParams.setConnectionTimeout(request.getParams(), connTimeout);
			URI uri = new URI("http://" + address + "/api/ping");
			Map<String, Object> params = new HashMap<String, Object>();
			if (localServerInfo != null) {
				params.put("server_id", localServerInfo.getServerId());
			}
			request.setURI(APIHelper.createURI(uri, params));
			
			response = getClient().execute(request);

			long endTime = System.currentTimeMillis();
			int status = response.getStatusLine().getStatusCode();

			if (status == HttpStatus.SC_OK) {
				return endTime - startTime;
			}
		} catch (URISyntaxException e) {
			Log.i(TAG, "Exception caught: " + e);
		} catch (UnknownHostException e) {
			Log.i(TAG, "Exception caught: " + e);
		} catch (IOException e) {
			Log.i(TAG, "Ping failure: " + e);
		} finally {
			// Runs on the success return too, so the pooled connection is released before the
			// latency reaches the caller.
			finishResponse(response);
		}

		// Reached for any non-200 status or after a logged URI or I/O failure.
		throw new ServerOfflineException("Cannot connect to server.");
	}

	/**
	 * Called at the end of initializeClient after the client is built. As shown, it sets nothing.
	 */
	public void configureProxy() {
	}


	public Map<String, Object> getServerInfo(String token, String userAuthSecret) throws RemoteServerException {
		return getAPIResponse(token, userAuthSecret, null, "get_server_info", null);
	}

	/**
	 * getAPIResponse returns null when there is no entity, and the canned 205 map has no such key,
	 * so both cases yield null here.
	 */
	public List<Object> getLocalServerInfo(String token, String userAuthSecret) throws RemoteServerException {
		Map<String, Object> localServerInfoMap = getAPIResponse(token, userAuthSecret, null, "get_local_server_info", null);
		return localServerInfoMap == null ? null : (List<Object>) localServerInfoMap.get("local_server_infos");
	}

	public List<Map<String, Object>> getRoots(String authToken, String userAuthSecret) throws RemoteServerException {
		Map<String, Object> rootsMap = getAPIResponse(authToken, userAuthSecret, null, "get_roots", null);
		return rootsMap == null ? null : (List<Map<String, Object>>) rootsMap.get("roots");
	}

	/**
	 * The client argument is sent as the platform parameter and hides the client field inside this
	 * method.
	 */
	public Map<String, Object> getClientUpdateInfo(String token, String userAuthSecret, String client, String version) throws RemoteServerException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("platform", client);
		params.put("version", version);

		return getAPIResponse(token, userAuthSecret, null, "get_update_info", params);
	}


	/**
	 * mtime is sent only when positive, so the server can answer 304, which returns null. A 200 or
	 * 206 body is parsed, and any other status throws with that status code.
	 */
	public Map<String, Object> list(UserCredentials credentials, Long remoteId, String path, long lastModifiedTimeStamp) throws RemoteServerException {
		HttpResponse response = null;
		Map<String, Object> params = new HashMap<String, Object>();
		if (lastModifiedTimeStamp > 0) {
			params.put("mtime", lastModifiedTimeStamp);
		}
		params.put("api_version", "0.99");
		addCommonParameters(path, remoteId, null, params);

		Authentication.getInstance().addSignature(credentials.getToken(), credentials.getUserAuthSecret(), params);
		try {
			
			response = callAPI(credentials.getToken(), credentials.getUserAuthSecret(), null, "list", params);
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_NOT_MODIFIED) {
				return null;
			} else if (!ACCEPTABLE_STATUSES.contains(status)) {
				throw new RemoteServerException("Cannot get file info", status);
			}

			return APIHelper.getResponseMap(response.getEntity().getContent());
		} catch (RemoteServerException rse) {
			throw rse;
		} catch (IOException e) {
			throw new RemoteServerException("Cannot get file info", e);
		} finally {
			finishResponse(response);
		}
	}

	/**
	 * Unlike list, this accepts only 200 besides 304, so a 206 here throws.
	 */
	public Map<String, Object> getInfo(UserCredentials credentials, Long remoteId, String path, long timestamp) throws RemoteServerException {
		HttpResponse response = null;
		Map<String, Object> parameters = new HashMap<String, Object>();
		addCommonParameters(path, remoteId, null, parameters);
		// Converted from milliseconds to whole seconds and always sent, e.g. 1500999 becomes
		// "1500".
		parameters.put("mtime", Long.toString(timestamp / 1000));

		try {
			response = callAPI(credentials.getToken(), credentials.getUserAuthSecret(), null, "info", parameters);
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_NOT_MODIFIED) {
				return null;
			} else if (status != HttpStatus.SC_OK) {
				throw new RemoteServerException("Cannot get file info", status);
			}

			HttpEntity entity = response.getEntity();
			return APIHelper.getResponseMap(entity.getContent());
		} catch (IOException ex) {
			throw new RemoteServerException("Cannot get file info", ex);
		} finally {
			finishResponse(response);
		}
	}


	public Map<String, Object> getQuota(String token, String userAuthSecret) throws RemoteServerException {
		return getAPIResponse(token, userAuthSecret, null, "get_quota", null);
	}
	
	public Map<String, Object> getSettings(String token, String userAuthSecret) throws RemoteServerException {
		return getAPIResponse(token, userAuthSecret, null, "get_settings", null);
	}

	public Map<String, Object> getPlans(String token, String userAuthSecret) throws RemoteServerException {
		return getAPIResponse(token, userAuthSecret, null, "get_plans", null);
	}

	/**
	 * Reads the Boolean stored under "exists" in the parsed response map.
	 */
	public boolean exists(String token, String userAuthSecret, String path, Long remoteId, String shardKey) throws RemoteServerException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		addCommonParameters(path, remoteId, shardKey, params);
		return (Boolean) getAPIResponse(token, userAuthSecret, null, "exists", params).get("exists");
	}

	/**
	 * The status is not inspected. The body is consumed only so the connection returns to the
	 * pool.
	 */
	public void updateMachineInfo(String token, String userAuthSecret, Map<String, Object> machine) throws RemoteServerException {
		finishResponse(callAPI(token, userAuthSecret, null, "update_machine", machine));
	}

	/**
	 * All four parameters are always sent, even when zero, unlike getChangedPhotoAlbums.
	 */
	public Map<String, Object> getChangedSongs(String token, String userAuthSecret, long lastSynced, long startId, int chunkSize) throws RemoteServerException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("mtime", lastSynced);
		parameters.put("page_size", chunkSize);
		parameters.put("start_id", startId);
		parameters.put("api_version", "0.99");
		return getAPIResponse(token, userAuthSecret, null, "get_songs", parameters);
	}

	/**
	 * Each of mtime, offset and limit is left out of the request when it is zero or negative.
	 */
	public Map<String, Object> getChangedPhotoAlbums(String token, String userAuthSecret, long lastSynced, long startId,
			long chunkSize) throws RemoteServerException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (lastSynced > 0) {
			parameters.put("mtime", lastSynced);
		}
		if (startId > 0) {
			parameters.put("offset", startId);
		}
		if (chunkSize > 0) {
			parameters.put("limit", chunkSize);
		}
		parameters.put("api_version", "0.99");
		return getAPIResponse(token, userAuthSecret, null, "get_albums", parameters);
	}


	/**
	 * Shorthand overloads that default to signed and to DEFAULT_CONNECTION_TIMEOUT.
	 */
	protected HttpResponse callAPI(String token, String userAuthSecret, LocalServerInfo lsi, String actionName,
			Map<String, Object> parameterMap) throws RemoteServerException {
		return callAPI(token, userAuthSecret, lsi, actionName, parameterMap, true);
	}

	protected HttpResponse callAPI(String token, String userAuthSecret, LocalServerInfo lsi, String actionName,
			Map<String, Object> params, boolean signed) throws RemoteServerException {
		return callAPI(token, userAuthSecret, lsi, actionName, params, signed, DEFAULT_CONNECTION_TIMEOUT);
	}
	
	/**
	 * Call an API method with the given parameters. Add the signature parameters before making the call when signed
	 * @param token session token used for the signature
	 * @param lsi the target server's info
	 * @param actionName the ZD API action to call
	 * @param params the API call parameters
	 * @param signed add the signature parameters to params before the call
	 * @return the response
	 * @throws RemoteServerException 
	 */
	protected HttpResponse callAPI(String token, String userAuthSecret, LocalServerInfo lsi, String actionName, Map<String, Object> params, boolean signed, int connectionTimeout) throws RemoteServerException {
		// A null map becomes a new one so the signature has somewhere to go. A non-null caller map
		// is changed in place.
		if (signed) {
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			auth.addSignature(token, userAuthSecret, params);
		}

		try {
			// Every API action is sent as GET, so setURLAndParams always puts the parameters in
			// the query string.
			return executeRequest(new HttpGet(), lsi, actionName, params, connectionTimeout);
		} catch (RemoteServerException rse) {
			throw rse;
		} catch (IOException ex) {
			if (!actionName.startsWith("get_server_info_") && !actionName.equals("get_server_farms")) {
				actionName.equals("get_local_server_info");
			}
			throw new RemoteServerException("API method " + actionName + " failed", ex);
		}
	}

	/**
	 * Each path consumes the response in finally, so the returned map never holds an open
	 * connection.
	 */
	protected Map<String, Object> getAPIResponse(String token, String userAuthSecret, LocalServerInfo lsi, String actionName,
			Map<String, Object> parameterMap) throws RemoteServerException {
		HttpResponse response = null;
		try {
			response = callAPI(token, userAuthSecret, lsi, actionName, parameterMap);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			
			// Checked before the success set, because 205 is not in ACCEPTABLE_STATUSES and would
			// otherwise throw.
			if (status == HttpStatus.SC_RESET_CONTENT) {
				return RESET_CONTENT_MAP;
			}

			// The body text is read into the exception message before finally consumes it, e.g.
			// "statusCode: 500, text: ...".
			if (!ACCEPTABLE_STATUSES.contains(status)) {
				String text = null;
				if (entity != null) {
					text = APIHelper.getResponseText(entity.getContent());
				}

				throw new RemoteServerException("Server returned failure: statusCode: " + status + ", text: " + text, status);
			}

			if (entity == null) {
				return null;
			}

			
			return APIHelper.getResponseMap(entity.getContent());
		} catch (RemoteServerException rse) {
			throw rse;
		} catch (IOException ex) {
			throw new RemoteServerException("Couldn't get inputstream for: " + actionName, ex);
		} finally {
			finishResponse(response);
		}
	}


	/**
	 * With a null action name setURLAndParams is skipped, so the caller must already have set the
	 * request URI.
	 */
	public HttpResponse executeRequest(HttpRequestBase request, LocalServerInfo lsi) throws IOException {
		return executeRequest(request, lsi, null, null, DEFAULT_CONNECTION_TIMEOUT);
	}
	
	public HttpResponse executeRequest(HttpRequestBase request, LocalServerInfo lsi,
			String apiMethodName, Map<String, Object> params) throws IOException {
		return executeRequest(request, lsi, apiMethodName, params, DEFAULT_CONNECTION_TIMEOUT);
	}

	
	/**
	 * For a local server, its id is sent both as a header and as a server_id parameter. Only
	 * ClientProtocolException is retried here, up to three attempts, and the URL is rebuilt on
	 * each attempt. Other IOExceptions propagate at once, after the client's own retry handler.
	 */
	public HttpResponse executeRequest(HttpRequestBase request, LocalServerInfo lsi,
			String apiMethodName, Map<String, Object> params, int connectionTimeout) throws IOException {
		if (lsi != null) {
			request.addHeader("X-Elrador-Server_id", lsi.getServerId());
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			params.put("server_id", lsi.getServerId());
		}

		// Three ClientProtocolExceptions in a row log warnings after attempts 1 and 2, then the
		// third exception is thrown.
		int RETRY_COUNT = 3;
		ClientProtocolException exception = null;
		for (int loopTries = 0; loopTries < RETRY_COUNT; loopTries++) {
			try {
				if (apiMethodName != null) {
					setURLAndParams(request, lsi, apiMethodName, params);
				}

				return getClient().execute(request);
			} catch (ClientProtocolException ex) {
				exception = ex;
				if (loopTries < RETRY_COUNT - 1) {
					Log.w(TAG, "Retrying ClientProtocolException: " + request.getURI());
				}
			} catch (RemoteServerException rse) {
				throw rse;
			}
		}
		throw exception;
	}

	/**
	 * Query string versus body: a request without an entity slot, such as GET, carries params in
	 * the URI. An entity-enclosing request with no entity yet gets them as its body. One that
	 * already has an entity keeps it and still gets params in the URI.
	 */
	protected void setURLAndParams(HttpRequestBase request, LocalServerInfo lsi, String actionName, Map<String, Object> params)
			throws UnsupportedEncodingException, RemoteServerException {
		boolean putParamsInURL = true;
		// If convertParamsToEntity returns null, the request is sent with no body and a URI
		// without params.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest requestWithEntity = (HttpEntityEnclosingRequest) request;
			if (requestWithEntity.getEntity() == null) {
				putParamsInURL = false;
				// request must ensure any byte upload is already in the entity

				HttpEntity body = APIHelper.convertParamsToEntity(params);
				if (body != null) {
					requestWithEntity.setEntity(body);
				}
			}
		}

		if (putParamsInURL) {
			// put params in URI
			request.setURI(APIHelper.createURI(auth.getAPIURI(lsi, actionName), params));
		} else {
			// params are already in the request entity, so the URI carries none
			request.setURI(APIHelper.createURI(auth.getAPIURI(lsi, actionName), null));
		}
	}

	/**
	 * Consuming the entity returns the connection to the pool. A null response or missing entity
	 * does nothing, and I/O errors are only logged, so callers can use it in finally blocks
	 * without hiding an earlier exception.
	 */
	public void finishResponse(HttpResponse response) {
		if (response != null && response.getEntity() != null) {
			try {
				response.getEntity().consumeContent();
			} catch (IOException ex) {
				Log.w(TAG, "Exception while consuming content.", ex);
			}
		}
	}


	/**
	 * Builds a signed URL without sending any request. STREAM adds limited_bandwidth, and a
	 * negative remoteId is left out. Any failure while building the URI is logged and returns
	 * null.
	 */
	public URI createResourceURI(String token, String userAuthSecret, long remoteId, ResourceType preview, boolean vanityURL) throws RemoteServerException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("api_version", "0.99");
		if (remoteId >= 0) {
			parameters.put(REMOTE_ID, remoteId);
		}
		if (preview == ResourceType.STREAM) {
			parameters.put("limited_bandwidth", true);
		}
		Authentication.getInstance().addSignature(token, userAuthSecret, parameters);

		URI uri = null;
		try {
			uri = APIHelper.createURI(APIHelper.constructURI(null, preview.getZDAction(), vanityURL), parameters);
		} catch (Exception ex) {
			Log.w(TAG, "failed to create URI", ex);
		}

		return uri;
	}

	/**
	 * Supplies host-to-server-id lookups and per-server ConnectionInfo to the httpz hostname
	 * verifier.
	 */
	public interface HttpzSchemeDelegate {
		public ConnectionInfo getLocalServerConnectionInfo(String serverId);
		public Set<String> getServerIdsForHost(String host);
	}
	
	/**
	 * Must run after initializeClient, since it registers on the current connection manager's
	 * registry. A later re-initialisation builds a new registry without httpz. Null arguments are
	 * rejected before any keystore work.
	 */
	public void configureHttpzScheme(Context context, final HttpzSchemeDelegate delegate)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException,
			CertificateException, IOException {
		if (context == null || delegate == null) {
			throw new IllegalArgumentException("Cannot provide null context or delegate");
		}

		synchronized (ZumoKeystore.class) {
			// Locking on the keystore class keeps adding the certificate and loading the store in
			// one step for concurrent callers.
			ZumoKeystore.addTrustedCertificate(context, "Zumo CA", "MIICqDCCAhGgAwIBAgIBATANBgkqhkiG9w0BAQUFADCBkDELMAkGA1UEBhMCVVMxEz" 
					+ "ARBgNVBAgMCkNhbGlmb3JuaWExEzARBgNVBAcMCkJ1cmxpbmdhbWUxDzANBgNVB" 
					+ "AoMBlplY3RlcjEOMAwGA1UECwwFVmlyZ2ExEDAOBgNVBAMMB1p1bW8gQ0ExJD" 
					+ "AiBgkqhkiG9w0BCQEWFXN1cHBvcnRAenVtb2RyaXZlLmNvbTAeFw0xMDAyMjM" 
					+ "xOTExNTFaFw0yMDAyMjExOTExNTFaMIGQMQswCQYDVQQGEwJVUzETMBEGA1UE" 
					+ "CAwKQ2FsaWZvcm5pYTETMBEGA1UEBwwKQnVybGluZ2FtZTEPMA0GA1UECgwGW" 
					+ "mVjdGVyMQ4wDAYDVQQLDAVWaXJnYTEQMA4GA1UEAwwHWnVtbyBDQTEkMCIGCS" 
					+ "qGSIb3DQEJARYVc3VwcG9ydEB6dW1vZHJpdmUuY29tMIGfMA0GCSqGSIb3DQE" 
					+ "BAQUAA4GNADCBiQKBgQChmfgkeKAnOsfa1eUpGaB7SqZE0FH9s47ByafSoJfV" 
					+ "bWk+CcYe/aocWqm8yZ0cOxa6h3F97VRRienhBhj4hn2wJm1/a7zwu3MkNxWZm" 
					+ "rx6PaHl/WCBR7FHQfYkHDzVHBv1b08ILZlThUdvhHAnywRrxWDeQG4BuhoOTk" 
					+ "45YY/7lwIDAQABoxAwDjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4" 
					+ "GBAA30w7gxuuew1T6gIGLmhHrhUWKHXVRwsElmxIkwGluGN4ujYVmY2hHrsj" 
					+ "EPLGSaGR/kbpzgXK7/VtL77SKl0I9c5hdhksewwEoaNmoVOfzSzytb4UMX1/" 
					+ "jiixs3vIMrWP7v/KM/hearAHs4seaS9286QaGUEW4VKsCs/p9TgbEk");

			KeyStore trustStore = ZumoKeystore.loadKeyStore(context);
			// A missing alias is only logged, and the factory is still built from whatever the
			// store holds.
			if (!trustStore.containsAlias("Zumo CA")) {
				Log.e(TAG, "trust store does not contain Zumo CA root certificate!");
			}
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
			socketFactory.setHostnameVerifier(new X509HostnameVerifier() {

				@Override
				public void verify(String host, SSLSocket socket) throws IOException {
					// Turns a failed session check into an IOException, which aborts the socket
					// connection.
					if (!verify(host, socket.getSession())) {
						throw new IOException("CN doesn't match server_id");
					}
				}

				// The first certificate in the peer chain must carry a CN equal to one of the
				// server ids the delegate returns for the host, e.g. CN=srv42 with ids {srv1,
				// srv42} passes. A subject without CN fails, and a null id set raises an exception
				// here that the generic catch turns into false.
				@Override
				public boolean verify(String host, SSLSession session) {
					Set<String> serverIds = delegate.getServerIdsForHost(host);
					try {
						// the CN of the leaf certificate must be one of the host's server ids
						Principal name = session.getPeerCertificateChain()[0].getSubjectDN();
						Matcher m = X509_CN_SERVERID_PATTERN.matcher(name.getName());
						// This pattern has exactly one group, so find alone decides this test.
						if (m.find() && m.groupCount() == 1) {
							for (String serverId : serverIds) {
								if (serverId != null && serverId.equals(m.group(1))) {
									return true;
								}
							}

							return false;
						}

						return false;
					} catch (SSLPeerUnverifiedException e) {
						for (String serverId : serverIds) {
							Log.w(TAG, "got SSLPeerUnverifiedException, turning off ssl for " + serverId);
							ConnectionInfo connectionInfo = delegate.getLocalServerConnectionInfo(serverId);
							if (connectionInfo != null && "httpz".equalsIgnoreCase(connectionInfo.getSSLScheme())) {
								connectionInfo.setSSLPort(0);
							}
						}
						return false;
					} catch (Exception e) {
						Log.e(TAG, "failed to verify host: " + host, e);
						return false;
					}
				}

				// These two verifier forms throw IllegalStateException, so only the socket and
				// session checks work with this factory.
				@Override
				public void verify(String host, X509Certificate cert) throws SSLException {
					throw new IllegalStateException("this method not implemented");
				}

				@Override
				public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
					throw new IllegalStateException("this method not implemented");
				}
			});
			// Registered on the live registry, so existing and future requests through this client
			// can use httpz URIs.
			connectionManager.getSchemeRegistry().register(
					new Scheme("httpz", socketFactory, ServerAPI.HTTPZ_PORT_RANGE_START + 1));
		}

	}
	
	/**
	 * Lowercases the name first, so "HTTPZ" matches after configureHttpzScheme.
	 * SchemeRegistry.getScheme throws IllegalStateException for an unregistered name, which is
	 * turned into false here.
	 */
	public boolean supportsSSLScheme(String scheme) {
		boolean result = false;
		try {
			if (connectionManager.getSchemeRegistry().getScheme(scheme.toLowerCase()) != null) {
				result = true;
			}
		} catch (IllegalStateException e) {
			// ignore
		}
		return result; 
	}

	/**
	 * Builds language, or language_country when both are set, e.g. "en_US" or "en". With no
	 * language the result is empty even when a country is set.
	 */
	public String getLocaleString() {
		Locale locale = Locale.getDefault();
		String localeString = "";
		if (!StringUtils.isEmpty(locale.getLanguage())) {
			localeString += locale.getLanguage();
			if (!StringUtils.isEmpty(locale.getCountry())) {
				localeString += "_";
				localeString += locale.getCountry();
			}
		}
		
		return localeString;
	}
}
