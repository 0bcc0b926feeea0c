/*
 * Immutable connection settings for one tenant: web host, optional API host, API token and an
 * SSL-skip flag; equality and hashing compare the host alone, so tenants that differ only in token
 * are equal.
 */
package io.moderne.cli.config;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.With;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

@Value
@With
@EqualsAndHashCode(of = "host")
public class Tenant {
    URL host;

    URL apiHost;

    /**
     * Falls back to the "api." subdomain of the host when no API host is set.
     */
    public URL getApiHost() {
        if (apiHost == null) {
            try {
                return URI.create(host.getProtocol() + "://api." + host.getHost()).toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apiHost;
    }

    String apiToken;

    boolean skipSsl;

    public Tenant(URL host, URL apiHost, String apiToken, boolean skipSsl) {
        this.host = host;
        this.apiHost = apiHost;
        this.apiToken = apiToken;
        this.skipSsl = skipSsl;
    }

    public URL getHost() {
        return host;
    }

    public String getApiToken() {
        return apiToken;
    }

    public boolean isSkipSsl() {
        return skipSsl;
    }
}
