/*
 * Stores the three bitrates set through PlayRTCBandWidthConfig and returns them unchanged from
 * getters on this concrete type; the setters accept any int, including zero or negative values,
 * without checks.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCBandWidthConfig;

public class PlayRTCBandWidthConfigImpl extends PlayRTCBandWidthConfig {

    /**
     * These defaults apply until the matching setter is called.
     */
    private int videoBitrateKbps = 2500;
    private int audioBitrateKbps = 50;
    private int dataBitrateKbps  = 1638;

    public int getVideoBitrateKbps() {
        return this.videoBitrateKbps;
    }

    @Override
    public void setVideoBitrateKbps(int bitrateKbps) {
        this.videoBitrateKbps = bitrateKbps;
    }

    public int getAudioBitrateKbps() {
        return this.audioBitrateKbps;
    }

    @Override
    public void setAudioBitrateKbps(int bitrateKbps) {
        this.audioBitrateKbps = bitrateKbps;
    }

    public int getDataBitrateKbps() {
        return this.dataBitrateKbps;
    }

    @Override
    public void setDataBitrateKbps(int bitrateKbps) {
        this.dataBitrateKbps = bitrateKbps;
    }
}
