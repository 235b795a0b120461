/*
 * Runs DnsManager under Robolectric against a DNS server on 127.0.0.1. It sets that address as the
 * active network's DNS server, asks once for each key and spins the main looper until every ask
 * has had an answer.
 */
package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller of DnsManager on a device whose network names the DNS server 127.0.0.1: it asks for each key
 * of -Dkeys and prints each answer. mvn -q test -Dtest=DnsManagerExample -Dkeys=serverUrl,loginUrl
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    /**
     * Count of asks still unanswered: each ask raises it, and each callback lowers it by one.
     */
    private int waiting;

    @Test
    public void findUrls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        // Sets the link properties whose DNS servers Lookup.prepare reads for the active network.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);

        // Without -Dkeys the two default keys are asked; a repeated key is asked once more.
        for (final String key : System.getProperty("keys", "serverUrl,loginUrl").split(",")) {
            waiting++;
            DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + ": " + url);
                    waiting--;
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + ": error " + code + ", " + message);
                    waiting--;
                }
            });
        }
        // No round limit, so this ends only when waiting reaches zero; each round runs the tasks
        // queued on the main looper, then sleeps 10 ms.
        while (waiting > 0) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
