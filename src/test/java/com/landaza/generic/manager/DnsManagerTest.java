/*
 * Tests DnsManager.findUrlFromDns against one dnsmasq process started for the whole class from
 * stubs/dnsmasq.conf. Each test sets the active network's DNS server through the shadow
 * ConnectivityManager. find then waits until its ask adds one line to answers, which holds either
 * the url or the code and message. The assertions fix the order of those lines, with -2 when no
 * url is found and -1 when the network is disconnected.
 */
package com.landaza.generic.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

// The cache is static: the errors, which leave it as it is, run before the job adds the records to it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static Process dnsServer;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final List<String> answers = new ArrayList<>();

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // -k keeps dnsmasq in the foreground, so this Process is the server itself and destroy
        // stops it; inheritIO sends its output to the test console.
        dnsServer = new ProcessBuilder("dnsmasq", "-k", "-C", "stubs/dnsmasq.conf").inheritIO().start();
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", 53).close();
                return;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsServer.destroy();
    }

    private void useDnsServer(String address) throws Exception {
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName(address));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
    }

    private void find(String key) throws Exception {
        // Answers seen before this ask. The wait ends once the list grows past this count, or
        // after 1000 rounds of 10 ms, about 10 s, with answers left unchanged.
        int asked = answers.size();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        for (int i = 0; answers.size() == asked && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void errorsWhenNoUrlIsFound() throws Exception {
        useDnsServer("127.0.0.2");
        find("loginUrl");
        useDnsServer("127.0.0.1");
        find("missingUrl");
        find("emptyUrl");
        // Marks the active network disconnected, so the last ask is expected to answer -1 No
        // internet connection.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        find("missingUrl");
        assertEquals(Arrays.asList(
                "-2 No url for loginUrl in the DNS records of urls.dns.example",
                "-2 No url for missingUrl in the DNS records of urls.dns.example",
                "-2 No url for emptyUrl in the DNS records of urls.dns.example",
                "-1 No internet connection"), answers);
    }

    @Test
    public void findsUrlInDefaultsThenInDns() throws Exception {
        useDnsServer("127.0.0.1");
        // SERVER_API_URL is asked twice, and the assertion expects a different url after the
        // loginUrl lookup than before it.
        find(DnsManager.SERVER_API_URL);
        find("loginUrl");
        find(DnsManager.SERVER_API_URL);
        find("emptyUrl");
        assertEquals(Arrays.asList("http://client.example/gestion/api/v1",
                "http://client.example/login.php", "http://api.client.example/v2",
                "-2 No url for emptyUrl in the DNS records of urls.dns.example"), answers);
    }
}
