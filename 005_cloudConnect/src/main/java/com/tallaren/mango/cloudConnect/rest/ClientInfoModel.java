/*
 * Wraps a connected client's info for REST responses, passing most getters straight through to the
 * wrapped object. The one derived value, the proxy URL, is computed once in the constructor and
 * then returned as is.
 */
package com.tallaren.mango.cloudConnect.rest;

import com.tallaren.mango.cloudConnect.server.ClientInfo;
import com.tallaren.mango.cloudConnect.ssh.ForwardedPort;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.web.util.UriComponentsBuilder;

public class ClientInfoModel {

    private final ClientInfo data;
    private final String url;

    /**
     * The URL is built only when a proxy domain is given and the client has a web forwarded port;
     * otherwise it stays null. For example, guid "abc" and domain "example.com" give host
     * "abc.example.com" with path "/", keeping the scheme and port already in the builder. The
     * builder is modified in place, so callers pass their own copy.
     */
    public ClientInfoModel(ClientInfo data, Optional<String> proxyDomain, UriComponentsBuilder uriBuilder) {
        this.data = Objects.requireNonNull(data);
        Objects.requireNonNull(proxyDomain);
        Objects.requireNonNull(uriBuilder);

        String url = null;
        if(proxyDomain.isPresent() && data.getWebForwardedPort() != null) {
            url = uriBuilder.host(data.getGuid() + "." + proxyDomain.get()).replacePath("/").build().toUri().toString();
        }
        this.url = url;
    }

    public String getGuid() {
        return data.getGuid();
    }

    public String getIpAddress() {
        return data.getIpAddress();
    }

    public String getClientVersion() {
        return data.getClientVersion();
    }

    public String getCoreVersion() {
        return data.getCoreVersion();
    }

    public String getModuleVersion() {
        return data.getModuleVersion();
    }

    public String getInstanceDescription() {
        return data.getInstanceDescription();
    }

    public Date getDateConnected() {
        return data.getDateConnected();
    }

    public List<ForwardedPort> getForwardedPorts() {
        return data.getForwardedPorts();
    }

    public String getUrl() {
        return url;
    }

    public boolean isAuthenticated() {
        return data.isAuthenticated();
    }

    public String getId() {
        return data.getId();
    }
}
