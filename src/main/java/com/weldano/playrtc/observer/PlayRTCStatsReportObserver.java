/*
 * Single-method callback that receives each produced PlayRTCStatsReport.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.PlayRTCStatsReport;

public interface PlayRTCStatsReportObserver {
    public void onStatsReport(PlayRTCStatsReport report);
}
