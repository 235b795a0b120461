package com.landaza.generic.interfaces;

/**
 * Answer of DnsManager to a request for a client url
 */
public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
