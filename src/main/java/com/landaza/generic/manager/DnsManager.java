/*
 * Resolves named service URLs from TXT records on a fixed DNS hostname and falls back to built-in
 * defaults. A single static map is seeded with defaults when the singleton is first obtained.
 * findUrlFromDns answers from that map at once when it holds a non-empty value, then starts a
 * background lookup in every case. The background task queries over TCP with retries, splits each
 * record into key and URL, and passes the map to a callback that merges it into the cache and
 * reports the URL or an error code.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Manager that retrieve client information in DNS settings
 */
public class DnsManager {
    // Name of urls in the DnsManager. Add your url here for new entry.
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    /**
     * Each key is matched against the first pipe-separated segment of a TXT record, and each also
     * names a default entry.
     */
    public static final String SERVER_API_URL = "serverAPIUrl"; 
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous"; 
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    // Number of try to resolve the DNS
    private static final int retryCount = 10;

    // Singleton
    private static DnsManager instance;
    /**
     * Shared by every caller. Entries are only added or overwritten, never removed, so a default
     * survives when DNS lacks its key.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
        
    }

    /**
     * Creates the instance on the first call and seeds the cache with defaults only then.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Calls back at most once. It calls back immediately from the cache when that holds a
     * non-empty value, and otherwise after the DNS refresh, with either the URL or an error.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // if exist in the cache, we trigger the callback finished and then update the cache
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            // The refresh below still runs, so a later call sees the DNS values.
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final local so the anonymous callback can read it.
        final Boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> result) {
                // The whole result map is merged, not just urlKey, but only when the requested key
                // came back non-empty. Otherwise nothing from this lookup is cached.
                if (result.containsKey(urlKey) && !TextUtils.isEmpty(result.get(urlKey))) {
                    // Update cache list
                    updateCache(result);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(result.get(urlKey));
                    }
                } else if (!finalCompletionCalled){
                    // Code -2 means the device is online but DNS gave no usable value for the key.
                    // Code -1 means there is no connection.
                    if (NetworkUtils.isConnected(context)) {
                    callback.onError(
                            context.getString(R.string.dns_missing_url, urlKey, "urls.dns.example"), -2);
                } else {
                    callback.onError(context.getString(R.string.networking_noInternet_message),
                            -1);
                }
                    
                }
            }
        };
        // The Pair carries the hostname to query for TXT records and the Context the lookup setup
        // needs.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<>(context, "urls.dns.example"));

    }

    private static void addDefaultUrlsToCache() {
        // The defaults are built in a local map and merged with one putAll, the same way DNS
        // results enter the cache.
        Map<String, String> defaultValue = new HashMap<>();
        if (!TextUtils.isEmpty("http://client.example/login_site.php#creation?webViewMode=1")) {
            defaultValue.put(ACCOUNT_CREATION_URL, "http://client.example/login_site.php#creation?webViewMode=1");
        }

        if (!TextUtils.isEmpty("http://client.example/gestion/api/v1")) {
            defaultValue.put(SERVER_API_URL, "http://client.example/gestion/api/v1");
        }

        if (!TextUtils.isEmpty("http://client.example/")) {
            defaultValue.put(SERVER_URL, "http://client.example/");
        }

        if (!TextUtils.isEmpty("http://client.example/gestion/api/v1.1")) {
            defaultValue.put(SERVER_API_URL_ANONYMOUS, "http://client.example/gestion/api/v1.1");
        }

        if (!TextUtils.isEmpty("http://client.example/oublie_login.php?webViewMode=1")) {
            defaultValue.put(FORGET_PASSWORD_URL, "http://client.example/oublie_login.php?webViewMode=1");
        }

        if (!TextUtils.isEmpty("http://client.example/meyclub_autoconnect.php")) {
            defaultValue.put(MEY_CLUB_URL, "http://client.example/meyclub_autoconnect.php");
        }

        if (!TextUtils.isEmpty("http://client.example/page.php?id=-200")) {
            defaultValue.put(MY_ACCOUNT_URL, "http://client.example/page.php?id=-200");
        }

        updateCache(defaultValue);
    }
    
    private static void updateCache(Map<String, String> map) {
        cache.putAll(map);
    }


    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // A null hostname or a rejected lookup gives an empty map, which the callback treats
            // as a missing key.
            String hostname = params[0].second;
            if (hostname == null) {
                return new HashMap<>();
            }
            List<String> records = lookupForTXT(params[0].first, hostname, retryCount);
            if (records == null) {
                return new HashMap<>();
            }

            Map<String, String> urls = new HashMap<>();
            for (String record : records) {
                String[] urlDetails = record.replace("\"", "").split("\\|");
                if (urlDetails.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                } else if (urlDetails.length < 2) {
                    // A key with no URL maps to an empty string, which findUrlFromDns treats as
                    // not found.
                    urls.put(urlDetails[0], "");
                } else {
                    urls.put(urlDetails[0], urlDetails[1]);
                }

            }

            return urls;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // AsyncTask runs this on the main thread, so the callbacks run there too.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        private List<String> lookupForTXT(Context context, String queryForPerform, int retry) {
            Log.i("DNS", "performLookup for " + queryForPerform);
            // Names of three characters or fewer are rejected before any query is made.
            if (queryForPerform.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> recordString = new ArrayList<>();
            // A fresh cache for each attempt keeps a retry from reusing an earlier answer. It is
            // cleared after every attempt.
            Cache lookupCache = new Cache();
            // Any exception is logged and counts as an attempt with no records.
            try {
                Lookup lookup = new Lookup(queryForPerform, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(lookupCache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        recordString.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException exception) {
                Log.i("DNS", "Resolver not found: " + exception.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            // clear cache
            lookupCache.clearCache();

            // Retries recursively while no record was found. With retryCount 10 that is up to 11
            // queries, after which an empty list is returned.
            if (recordString.isEmpty() && retry > 0) {
                return lookupForTXT(context, queryForPerform, retry - 1);
            } 

            return recordString;
        }
    }
}
