package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Urls read from the DNS records, by key
 */
public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> result);
}
