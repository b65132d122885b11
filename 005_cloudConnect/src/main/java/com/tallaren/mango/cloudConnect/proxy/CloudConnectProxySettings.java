package com.tallaren.mango.cloudConnect.proxy;

import java.util.Set;

/**
 * Applied through CloudConnectProxy.reloadSettings(), except webSocketProxyEnabled, which is read
 * only at servlet init. proxyDomain must be non-null, because it is lowercased and prefixed with a
 * dot. A null or empty fixedToken or fixedUsername falls back to fetching a token for the current
 * user.
 */
public interface CloudConnectProxySettings {

    public boolean enabled();
    /**
     * Get the proxy domain name
     * @return
     */
    public String proxyDomain();


    /**
     * Serve static resources
     * @return
     */
    public boolean serveStaticResources();

    /**
     * Is websocket proxy enabled
     * @return
     */
    public boolean webSocketProxyEnabled();

    /**
     * Requests will be rejected if users are not authenticated if true
     * @return
     */
    public boolean requiresAuthentication();

    /**
     * Do users have to have any specific permissions
     * @return
     */
    public Set<String> requiresPermission();

    /**
     * Inject an authentication token in the request headers
     * @return
     */
    public boolean injectAuthenticationToken();

    /**
     * Should we set a particular token for all requests
     * @return
     */
    public String fixedToken();

    /**
     * Should we use a fixed username for each remote user
     * @return
     */
    public String fixedUsername();

    /**
     * Create/update the user on the remote end
     * @return
     */
    public boolean syncUser();

    /**
     * If we sync the user, should we copy the password
     * @return
     */
    public boolean syncUserPassword();

}
