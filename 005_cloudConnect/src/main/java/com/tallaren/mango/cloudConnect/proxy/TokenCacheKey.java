package com.tallaren.mango.cloudConnect.proxy;

import java.util.Objects;

/**
 * Key of the proxy's token cache: the client's GUID and the username the token is made for.
 */
class TokenCacheKey {
    final String guid;
    final String username;

    TokenCacheKey(String guid, String username) {
        this.guid = guid;
        this.username = username;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TokenCacheKey)) {
            return false;
        }
        TokenCacheKey other = (TokenCacheKey) o;
        return Objects.equals(guid, other.guid) && Objects.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid, username);
    }
}
