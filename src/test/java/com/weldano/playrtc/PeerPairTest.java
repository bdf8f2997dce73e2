package com.weldano.playrtc;

import org.junit.After;
import org.junit.Before;

import standin.ChannelService;

/** Test base: the stand-in service, started before each test, and the SDK instances A and B closed after it. */
public abstract class PeerPairTest {
    protected ChannelService service;
    protected TestPeer a;
    protected TestPeer b;

    @Before
    public void startService() throws Exception {
        service = TestPeer.service();
    }

    @After
    public void closePeers() {
        // Either peer may be unset or may never have created its instance. Peers close before the
        // service stops.
        for (TestPeer p : new TestPeer[] {a, b}) {
            if (p != null && p.rtc != null) {
                p.rtc.close();
            }
        }
        service.stop();
    }
}
