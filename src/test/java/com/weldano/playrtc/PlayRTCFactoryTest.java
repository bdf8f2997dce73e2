/*
 * Checks the two ways to build an instance. The config path leaves getSettings null; the
 * PlayRTCSettings path must carry its licence into HTTP requests. The licence test runs a local
 * HTTP server and pumps the Robolectric main looper until the reply arrives. A missing observer or
 * Context throws at creation.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.observer.PlayRTCObserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: an app creates a config and an instance, either from PlayRTCConfig or from PlayRTCSettings. */
@RunWith(RobolectricTestRunner.class)
public class PlayRTCFactoryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void createsInstanceFromConfig() throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(ctx);
        config.video.setEnable(false);
        PlayRTC rtc = PlayRTCFactory.createPlayRTC(config, new PlayRTCObserver());
        assertEquals("2.2.4", rtc.getVersion());
        // Built from a config, the instance keeps no settings object and has no local media before
        // any channel.
        assertNull(rtc.getSettings());
        assertNull(rtc.getLocalMedia());
        rtc.close();
    }

    /** The settings path copies the licence into the config that the service calls send. */
    @Test
    public void createsInstanceFromSettingsWithItsLicence() throws Exception {
        AtomicReference<String> licence = new AtomicReference<>();
        // Port 0 gets a free port; the handler records the TDCLicense header of any /channels
        // request and answers with an empty JSON object.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/channels", exchange -> {
            licence.set(exchange.getRequestHeaders().getFirst("TDCLicense"));
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points the SDK's service calls at the local server before the instance is created.
            new PlayRTCContext().setServiceHost("http://127.0.0.1:" + server.getAddress().getPort());
            PlayRTCSettings settings = new PlayRTCSettings();
            settings.android.setContext(ctx);
            settings.setTDCLicense("licence-42");
            settings.setVideoEnable(false);
            PlayRTC rtc = PlayRTCFactory.newInstance(settings, new PlayRTCObserver());
            // The settings path keeps the very object passed in.
            assertSame(settings, rtc.getSettings());

            AtomicReference<JSONObject> reply = new AtomicReference<>();
            assertTrue(rtc.getChannelList(new PlayRTCServiceHelperListener() {
                public void onServiceHelperResponse(int code, String msg, Object obj, JSONObject response) { reply.set(response); }
                public void onServiceHelperFail(int code, String msg, Object obj) { fail(msg); }
            }));
            // The reply is delivered on the main looper, which runs only when idled. The loop
            // idles it and sleeps 10 ms up to 500 times, about five seconds in all.
            for (int i = 0; i < 500 && reply.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The header carries exactly the value given to setTDCLicense.
            assertEquals("licence-42", licence.get());
            rtc.close();
        } finally {
            // Stopping with zero delay shuts the server even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void requiresObserverAndContext() throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(ctx);
        try {
            // A null observer is rejected with RequiredParameterMissingException.
            PlayRTCFactory.createPlayRTC(config, null);
            fail("null observer accepted");
        } catch (RequiredParameterMissingException expected) {
        }
        try {
            // A fresh config that never got setAndroidContext is rejected the same way.
            PlayRTCFactory.createPlayRTC(PlayRTCFactory.createConfig(), new PlayRTCObserver());
            fail("config without Context accepted");
        } catch (RequiredParameterMissingException expected) {
        }
    }
}
