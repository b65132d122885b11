/*
 * Reverse proxy that sends requests for <guid>.<proxy domain> hosts to the web port a connected
 * client has forwarded to localhost. matches tags a request with its subdomain as the client GUID.
 * service checks authentication and permissions, hands WebSocket upgrades to a per-connection
 * proxy, and passes other requests to Jetty's ProxyServlet, which calls rewriteTarget and
 * sendProxyRequest. sendProxyRequest first resolves an Authorization header, either a fixed token
 * or a server token cached per GUID and username. Failures are stored as request attributes and
 * reported by sendProxyResponseError.
 */
package com.tallaren.mango.cloudConnect.proxy;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.tallaren.mango.cloudConnect.StartState;
import com.tallaren.mango.cloudConnect.server.ClientInfo;
import com.tallaren.mango.cloudConnect.server.CloudConnectServer;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;
import com.tallaren.mango.util.exception.TranslatableRuntimeException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.spring.security.BrowserRequestMatcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpHeaderValue;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.websocket.api.WebSocketBehavior;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Proxy Servlet for forwarding HTTP requests to a Client by searching for the local forwarded port for the
 *  client.  Proxy will always forward to localhost using the local port of the forwarded connection.
 *
 *  Only one servlet currently handles all proxied requests
 *
 */
public class CloudConnectProxy extends ProxyServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Request attribute holding the client GUID set by matches; rewriteTargetUrl, sendProxyRequest
     * and the WebSocket creator all require it to be non-null.
     */
    private static final String PROXY_GUID_ATTRIBUTE = "MANGO_PROXY_GUID";
    /**
     * Exception stored before sendProxyResponseError is called; that method builds the error
     * message from it, or uses "Unknown error" when it is absent.
     */
    private static final String PROXY_ERROR_ATTRIBUTE = "MANGO_PROXY_ERROR";
    /**
     * Status and message are stored on the request only for browser requests, just before they are
     * forwarded to the error page.
     */
    private static final String PROXY_ERROR_STATUS_ATTRIBUTE = "MANGO_PROXY_ERROR_STATUS";
    private static final String PROXY_ERROR_MESSAGE_ATTRIBUTE = "MANGO_PROXY_ERROR_MESSAGE";

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final String servletPath;
    /**
     * Last settings object given; the volatile fields below hold the values actually in use, and
     * they change only when reloadSettings runs.
     */
    private volatile CloudConnectProxySettings settings;
    /**
     * May be null or not yet started; rewriteTargetUrl then rejects the request, and cacheLoader
     * fails the token load.
     */
    private volatile CloudConnectServer server;
    /**
     * Non-null only when the WebSocket proxy was enabled at init; service skips upgrade handling
     * when it is null.
     */
    private WebSocketServletFactory factory;
    private WebSocketClient webSocketClient;

    private final UserDao userDao = UserDao.getInstance();


    //TODO configurable?
    private final long cacheExpiry = 1L;
    private final TimeUnit cacheExpiryUnit = TimeUnit.HOURS;
    /**
     * Tokens are requested with a lifetime of cacheExpiry plus this grace period, 3,600,000 +
     * 300,000 = 3,900,000 ms, so a cached token stays valid five minutes past its cache entry's
     * expiry.
     */
    private final long tokenGracePeriod = 5L;
    private final TimeUnit tokenGracePeriodUnit = TimeUnit.MINUTES;

    /**
     * Entries are keyed by GUID and username, expire one hour after loading, and load through
     * cacheLoader; Caffeine drops an entry whose future fails, so the next request retries the
     * load.
     */
    private final AsyncLoadingCache<TokenCacheKey, String> tokenCache = Caffeine.newBuilder()
            .expireAfterWrite(cacheExpiry, cacheExpiryUnit)
            .buildAsync((cacheKey, executor) -> cacheLoader(cacheKey, executor));

    /**
     * When serveStaticResources is set, these paths on a proxy host are declined by matches and
     * served locally instead.
     */
    private final RequestMatcher staticResourceMatcher = new OrRequestMatcher(
            new AntPathRequestMatcher("/resources/**"), new AntPathRequestMatcher("/images/**"), new AntPathRequestMatcher("/dwr/*.js"));
    private final ApplicationEventPublisher eventPublisher = Common.getRuntimeContext();

    /**
     * Stored lowercased with a leading dot, so a host must have at least one label in front of the
     * domain to match.
     */
    private volatile String proxyDomain;
    private volatile boolean requiresAuthentication;
    private volatile Set<String> requiresPermission;
    private volatile boolean injectAuthenticationToken;
    private volatile String fixedToken;
    private volatile String fixedUsername;
    private volatile boolean syncUser;
    private volatile boolean syncUserPassword;
    private volatile boolean serveStaticResources;

    /**
     * @param servletPath path the proxy servlet is mapped to
     * @param settings initial proxy settings
     */
    public CloudConnectProxy(String servletPath, CloudConnectProxySettings settings) {
        this.servletPath = servletPath;
        // Field initializers, including tokenCache and eventPublisher, have already run, so the
        // first reload can clear the cache and publish its event.
        loadSettings(settings);
    }

    /**
     * Load and reload the settings for the proxy
     * @param settings
     */
    public void loadSettings(CloudConnectProxySettings settings) {
        // Rejected before being stored, so reloadSettings never reads a null settings object.
        Objects.requireNonNull(settings);
        this.settings = settings;
        reloadSettings();
    }

    public void reloadSettings() {
        // A local copy means every field below comes from the same settings object, even if
        // setSettings runs concurrently.
        CloudConnectProxySettings settings = this.settings;
        // Example: a proxy domain of "Proxy.Test" becomes ".proxy.test"; the bare host
        // "proxy.test" then does not match.
        this.proxyDomain = "." + settings.proxyDomain().toLowerCase(Locale.ROOT);
        this.requiresAuthentication = settings.requiresAuthentication();
        this.requiresPermission = settings.requiresPermission();
        this.injectAuthenticationToken = settings.injectAuthenticationToken();

        this.fixedToken = settings.fixedToken();
        this.fixedUsername = settings.fixedUsername();
        this.syncUser = settings.syncUser();
        this.syncUserPassword = settings.syncUserPassword();
        this.serveStaticResources = settings.serveStaticResources();
        // Tokens were obtained under the old token, username and sync settings, so they are
        // discarded and each later request reloads its token.
        this.tokenCache.synchronous().invalidateAll();

        eventPublisher.publishEvent(new CloudConnectProxyEvent(this, CloudConnectProxyEvent.ProxyEventType.RELOAD));
    }

    /**
     * Set the current server
     * @param server
     */
    public void setServer(CloudConnectServer server) {
        this.server = server;
    }

    /**
     * Does this proxy handle the request
     * @param request
     * @return
     */
    public boolean matches(HttpServletRequest request) {
        String serverName = request.getServerName();
        String proxyDomain = this.proxyDomain;
        // Host comparison is case-insensitive because only the lowercased name is checked against
        // the lowercased domain.
        if(serverName.toLowerCase(Locale.ROOT).endsWith(proxyDomain)) {

            // Static resources on a proxy host are not forwarded, so the local server answers
            // them.
            if(this.serveStaticResources && this.staticResourceMatcher.matches(request)) {
                return false;
            }

            // Example: "Abc123.proxy.test" (17 chars) minus ".proxy.test" (11) gives substring(0,
            // 6) = "Abc123", with case kept; "a.b.proxy.test" yields "a.b".
            String subdomain = serverName.substring(0, serverName.length() - proxyDomain.length());

            // The www host under the proxy domain is left to local handling, not treated as a
            // client GUID.
            if("www".equals(subdomain)) {
                return false;
            }

            //Mark the request as being proxied
            request.setAttribute(PROXY_GUID_ATTRIBUTE, subdomain);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Set new settings without reloading them
     * @param settings
     */
    public void setSettings(CloudConnectProxySettings settings) {
        // Only the stored settings change here; the active fields keep their old values until
        // reloadSettings is called. init, however, reads webSocketProxyEnabled from this object
        // directly.
        Objects.requireNonNull(settings);
        this.settings = settings;
    }

    /**
     * Get the settings
     * @return
     */
    public CloudConnectProxySettings getSettings() {
        return settings;
    }

    @Override
    protected String rewriteTarget(HttpServletRequest clientRequest) {
        // Always plain http to localhost. An exception thrown here escapes super.service and is
        // caught in service, which reports it as 500.
        return rewriteTargetUrl(clientRequest, "http").toASCIIString();
    }

    @Override
    protected void sendProxyResponseError(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, int status) {
        try {
            // The attribute may be missing, and then message falls to "Unknown error".
            Exception e = (Exception) clientRequest.getAttribute(PROXY_ERROR_ATTRIBUTE);
            String message;
            // Translatable errors use the locale of the current HTTP user, falling back to the
            // system locale when there is no user.
            if (e instanceof TranslatableRuntimeException) {
                User user = Common.getHttpUser();
                Locale locale;
                if (user == null) {
                    locale = Common.getLocale();
                } else {
                    locale = user.getLocaleObject();
                }
                Translations translations = Translations.getTranslations(locale);
                message = ((TranslatableRuntimeException) e).getTranslatableMessage().translate(translations);
            } else if (e != null) {
                message = e.getMessage();
            } else {
                message = "Unknown error";
            }

            // Output not yet committed is discarded, and the connection is marked to close, so no
            // partial upstream body goes ahead of the error.
            if (!proxyResponse.isCommitted()) {
                proxyResponse.resetBuffer();
                proxyResponse.setHeader(HttpHeader.CONNECTION.asString(), HttpHeaderValue.CLOSE.asString());
            }

            // Browsers get the error page with status and message as request attributes; other
            // clients, or a missing dispatcher, get sendError.
            if (BrowserRequestMatcher.INSTANCE.matches(clientRequest)) {
                proxyResponse.setStatus(status, message);
                clientRequest.setAttribute(PROXY_ERROR_STATUS_ATTRIBUTE, status);
                clientRequest.setAttribute(PROXY_ERROR_MESSAGE_ATTRIBUTE, message);
                // browsers are forwarded to an error page
                RequestDispatcher dispatcher = clientRequest.getRequestDispatcher("/modules/cloudConnect/web/proxyError.jsp");
                if (dispatcher != null) {
                    dispatcher.forward(clientRequest, proxyResponse);
                } else {
                    proxyResponse.sendError(status, message);
                }
            } else {
                proxyResponse.sendError(status, message);
            }
        } catch (Exception e) {
            // don't want regular error to get masked by error forwarding (just log)
            log.debug("Error forwarding to proxy error URL", e);
        }finally {
            // The proxied exchange runs asynchronously, so the async context must be completed
            // here or the client request would stay open.
            if(clientRequest.isAsyncStarted()) {
                clientRequest.getAsyncContext().complete();
            }
        }
    }

    private URI rewriteTargetUrl(HttpServletRequest clientRequest, String scheme) {
        User user = Common.getHttpUser();

        CloudConnectServer server = this.server;
        // A missing or not-started server rejects every proxied request with a translatable error.
        if(server == null || server.getStartState() != StartState.STARTED) {
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.proxy.error.serverNotRunning"));
        }

        String requestUri = clientRequest.getRequestURI();

        //Ensure the request started with the servlet path
        if(!requestUri.startsWith(this.servletPath)) {
            // Requests reach here through the forward filter, whose target always begins with
            // servletPath.
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.proxy.error.requestDidntStartWithServletPath"));
        }

        // Example: servletPath "/cloud-connect-proxy" and URI "/cloud-connect-proxy/ui/page" give
        // "/ui/page"; with query "a=1" the value becomes "/ui/page?a=1".
        String rawPath = requestUri.substring(this.servletPath.length());

        String rawQueryString = clientRequest.getQueryString();
        if (rawQueryString != null) {
            rawPath = rawPath + "?" + rawQueryString;
        }

        URI relativeUri;
        try {
            // The raw (still encoded) path and query are taken from this parsed URI and passed on
            // as they came. No fragment is forwarded.
            relativeUri = new URI(rawPath);
        }catch(URISyntaxException e) {
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.proxy.error.errorParsingRequestUri"));
        }

        // Requests that reached the servlet without matches tagging them throw here, and service
        // turns that into a 500 response.
        String guid = Objects.requireNonNull((String)clientRequest.getAttribute(PROXY_GUID_ATTRIBUTE));
        ClientInfo info = server.getClientInfo(guid);

        ForwardedPort webForward = info.getWebForwardedPort();
        if(webForward == null) {
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.proxy.error.noWebPort"));
        }

        // The local port of the client's web forward; the upstream connection always targets this
        // port on localhost.
        int webPort = webForward.getLocalAddress().getPort();

        if(log.isDebugEnabled())
            log.debug("Proxying request {} to port {}, GUID {}, user {}", rawPath, webPort, guid, user == null? "<none>" : user.getUsername());

        try {
            return new URI(scheme + "://localhost:" + webPort + relativeUri.getRawPath()
                    + (relativeUri.getRawQuery() == null ? "" : "?" + relativeUri.getRawQuery()));
        }catch(URISyntaxException e) {
            throw new TranslatableRuntimeException(new TranslatableMessage("cloudConnect.proxy.error.errorConstructingUri"));
        }
    }

    @Override
    protected String filterServerResponseHeader(HttpServletRequest clientRequest, Response serverResponse, String headerName,
            String headerValue) {
        //Rewrite the proxied host in the location header to the client's host
        if(HttpHeader.LOCATION.is(headerName)) {
            // Host header sent upstream, for example "localhost:40123"; it is replaced by the
            // client's Host, such as "abc123.proxy.test", so redirects point back through the
            // proxy.
            String proxiedRequestHost = serverResponse.getRequest().getHeaders().get(HttpHeader.HOST);
            return headerValue.replace(proxiedRequestHost,  clientRequest.getHeader(HttpHeader.HOST.asString()));
        }else if(HttpHeader.DATE.is(headerName)) {
            //Drop the date header of the proxied response
            return null;
        }else {
            return headerValue;
        }
    }

    @Override
    protected void sendProxyRequest(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Request proxyRequest) {
        // User and GUID are read on the calling thread; thenAcceptAsync runs the next stage on the
        // common ForkJoinPool.
        User user = Common.getHttpUser();
        String guid = Objects.requireNonNull((String)clientRequest.getAttribute(PROXY_GUID_ATTRIBUTE));
        // Upstream requests always use HTTP/1.1, whatever version the client used.
        proxyRequest.version(HttpVersion.HTTP_1_1);

        // The upstream request is sent only after the header future completes. Any failure,
        // including one from super.sendProxyRequest inside the stage, ends in a 403 response
        // through exceptionally.
        getAuthorizationHeader(user, guid).thenAcceptAsync(authorizationHeader -> {

            //Inject the authorization header if present, in place of the one copied from the client
            if(authorizationHeader != null) {
                proxyRequest.getHeaders().put(HttpHeader.AUTHORIZATION, authorizationHeader);
            }

            super.sendProxyRequest(clientRequest, proxyResponse, proxyRequest);
        }).exceptionally(e -> {
            if(log.isErrorEnabled()) {
                log.error("Error creating authorization header", e);
            }
            clientRequest.setAttribute(PROXY_ERROR_ATTRIBUTE, e);
            sendProxyResponseError(clientRequest, proxyResponse, HttpServletResponse.SC_FORBIDDEN);
            return null;
        });
    }

    /**
     * Loads a token for one GUID and username. If syncUser is set, it first pushes the local user
     * to the remote end, with the password cleared unless syncUserPassword is set. Synchronous
     * failures are returned as a failed future rather than thrown.
     */
    private CompletableFuture<String> cacheLoader(TokenCacheKey cacheKey, Executor executor){
        try {
            CloudConnectServer server = Objects.requireNonNull(this.server);
            long cacheExpiry = this.cacheExpiryUnit.toMillis(this.cacheExpiry);
            long gracePeriod = this.tokenGracePeriodUnit.toMillis(this.tokenGracePeriod);

            CompletableFuture<Void> syncUserStage;
            if(!this.syncUser) {
                syncUserStage = CompletableFuture.completedFuture(null);
            }else {
                // The user must exist locally under the key's username, which may be the fixed
                // username; otherwise the load fails.
                User user = Objects.requireNonNull(userDao.getUser(cacheKey.username));
                user = user.copy();

                if(!this.syncUserPassword) {
                    // The password is cleared on the result of copy(), not on the object that
                    // userDao returned.
                    user.setPassword(null);
                }
                syncUserStage = server.syncUser(cacheKey.guid, user);
            }

            // The token is requested only after the sync stage completes, with a lifetime of
            // 3,900,000 ms.
            return syncUserStage.thenComposeAsync(userStageResult -> {
                //TODO configure the expiry for token?
                return server.getToken(cacheKey.guid, cacheKey.username, cacheExpiry + gracePeriod);
            });

        }catch(Exception e) {
            CompletableFuture<String> cf = new CompletableFuture<String>();
            cf.completeExceptionally(e);
            return cf;
        }
    }

    /**
     * Create or grab the cached authorization header to inject into the request
     *
     * @param currentUser
     * @param guid
     * @return
     */
    CompletableFuture<String> getAuthorizationHeader(User currentUser, String guid){
        // A header is injected only when both flags are set. service has then already required a
        // valid permission holder, so currentUser is set when it is needed.
        if(this.injectAuthenticationToken && this.requiresAuthentication) {
            String fixedToken = this.fixedToken;
            if(fixedToken != null && !fixedToken.isEmpty()) {
                // A non-empty fixed token is used directly; for example "abc" becomes "Bearer
                // abc", with no cache lookup.
                return CompletableFuture.completedFuture("Bearer " + fixedToken);
            }else {
                String remoteUsername = this.fixedUsername;
                // An empty or null fixed username falls back to the current user's name, so each
                // user gets their own cached token.
                if(remoteUsername == null || remoteUsername.isEmpty()) {
                    remoteUsername = currentUser.getUsername();
                }
                return getToken(guid, remoteUsername).thenApplyAsync(token -> "Bearer " + token);
            }
        }else {
            // A null header leaves the Authorization header copied from the client unchanged.
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Get a cloud connect server token
     *
     * @param guid
     * @param username
     * @return
     */
    CompletableFuture<String> getToken(String guid, String username) {
        // Caffeine shares one pending future among concurrent calls for the same key, so a token
        // is loaded once per GUID and username.
        return tokenCache.get(new TokenCacheKey(guid, username));
    }

    WebSocketClient getWebSocketClient() {
        return webSocketClient;
    }

    @Override
    public void init() throws ServletException {
        // super.init creates the HTTP client, which the WebSocket client below is built on, so it
        // must run first.
        super.init();

        //Check if websocket enabled
        if (this.settings.webSocketProxyEnabled()) {
            webSocketInit();

            // Built only when the WebSocket proxy is enabled; otherwise getWebSocketClient returns
            // null.
            webSocketClient = new WebSocketClient(getHttpClient());
            try {
                webSocketClient.start();
            } catch (Exception e) {
                // A start failure aborts servlet initialization.
                throw new ServletException("Failed to start WebSocket client", e);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if(factory !=null) {
            webSocketDestroy();
        }
        if(webSocketClient != null) {
            // Stop failures are ignored so shutdown continues.
            try { webSocketClient.stop(); } catch (Exception x) {}
        }
    }

    @SuppressWarnings("deprecation")
    private void webSocketInit() throws ServletException {
        try {
            WebSocketPolicy policy = new WebSocketPolicy(WebSocketBehavior.SERVER);

            // Each init parameter is optional and leaves the policy default when absent; a
            // non-numeric value throws, and that exception is rethrown as a ServletException.
            String max = getInitParameter("maxIdleTime");
            if (max != null)
                policy.setIdleTimeout(Long.parseLong(max));
            max = getInitParameter("maxTextMessageSize");
            if (max != null)
                policy.setMaxTextMessageSize(Integer.parseInt(max));
            max = getInitParameter("maxBinaryMessageSize");
            if (max != null)
                policy.setMaxBinaryMessageSize(Integer.parseInt(max));
            max = getInitParameter("inputBufferSize");
            if (max != null)
                policy.setInputBufferSize(Integer.parseInt(max));

            ServletContext ctx = getServletContext();
            factory = WebSocketServletFactory.Loader.load(ctx, policy);
            webSocketConfigure(factory);
            factory.start();

            // Stores the factory under its class name as a context attribute.
            ctx.setAttribute(WebSocketServletFactory.class.getName(), factory);
        }catch(Exception x) {
            throw new ServletException(x);
        }
    }

    private void webSocketConfigure(WebSocketServletFactory factory) {
        factory.register(CloudConnectWebSocketProxy.class);
        factory.setCreator(new WebSocketCreator() {
            @Override
            public Object createWebSocket(ServletUpgradeRequest req,
                    ServletUpgradeResponse resp) {
                HttpServletRequest servletRequest = req.getHttpServletRequest();
                User user = Common.getHttpUser();
                URI targetUrl = rewriteTargetUrl(servletRequest, "ws");
                String guid = Objects.requireNonNull((String)servletRequest.getAttribute(PROXY_GUID_ATTRIBUTE));

                CloudConnectWebSocketProxy wsProxy = new CloudConnectWebSocketProxy(CloudConnectProxy.this, user, targetUrl, guid);
                // The endpoint returned here serves the client side; the
                // CloudConnectWebSocketProxy instance holds the connection to the target URL.
                return wsProxy.getServer();
            }
        });
    }

    private void webSocketDestroy() {
        try { factory.stop(); } catch (Exception x) {}
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            User user = Common.getHttpUser();
            // Settings are read once into locals so both checks use one snapshot.
            boolean requiresAuthentication = this.requiresAuthentication;
            Set<String> requiresPermission = this.requiresPermission;

            try {
                if(requiresAuthentication) {
                    // A failed authentication check gives 401, while a failed permission check
                    // below gives 403; both stop before anything is proxied.
                    Permissions.ensureValidPermissionHolder(user);
                }
            }catch(PermissionException e) {
                request.setAttribute(PROXY_ERROR_ATTRIBUTE, e);
                sendProxyResponseError(request, response, HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            try {
                // An empty permission set skips the permission check.
                if(!requiresPermission.isEmpty()) {
                    Permissions.ensureHasAnyPermission(user, requiresPermission);
                }
            }catch(PermissionException e) {
                request.setAttribute(PROXY_ERROR_ATTRIBUTE, e);
                sendProxyResponseError(request, response, HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            if (factory != null && factory.isUpgradeRequest(request, response)) {
                // An accepted upgrade, or a response the factory already committed, ends handling;
                // otherwise the request goes to the HTTP proxy.
                if (factory.acceptWebSocket(request, response) || response.isCommitted())
                    return;
            }

            super.service(request, response);
        }catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.debug("Error servicing proxy request {}", request.getRequestURI(), e);
            }
            request.setAttribute(PROXY_ERROR_ATTRIBUTE, e);
            // Any other failure, including errors from rewriteTarget inside super.service, is
            // reported as 500.
            sendProxyResponseError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
