/*
 * Static helpers for the HTTP client: maybeSkipSsl alters Unirest's global configuration, so it
 * affects every later request in the process, and urlWithPath joins a base URL and a path with one
 * slash between them.
 */
package io.moderne.cli.utils;

import io.moderne.cli.CommandException;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import kong.unirest.Unirest;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * A false argument changes nothing, so verification turned off by an earlier call stays off.
     */
    public static void maybeSkipSsl(boolean skipSsl) {
        if (skipSsl) {
            try {
                // Installs a client that accepts any certificate chain and does no hostname check.
                Unirest.config().httpClient(HttpClients.custom()
                        .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                        .setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (cert, authType) -> true).build())
                        .build());
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new CommandException("Unexpected error configuring the http client to skip the SSL verification", e);
            }
            Unirest.config().verifySsl(false);
        }
    }

    public static String urlWithPath(URL url, String path) {
        return urlWithPath(url.toString(), path);
    }

    /**
     * "a/" and "/b" give "a/b", and "a" and "b" give "a/b"; only one slash is dropped, so "a/" and
     * "//b" give "a//b".
     */
    public static String urlWithPath(String url, String path) {
        if (url.endsWith("/")) {
            if (path.startsWith("/")) {
                return url + path.substring(1);
            } else {
                return url + path;
            }
        } else {
            if (path.startsWith("/")) {
                return url + path;
            } else {
                return url + "/" + path;
            }
        }
    }
}
