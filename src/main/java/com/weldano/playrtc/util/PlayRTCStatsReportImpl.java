/*
 * Periodically polls a WebRTC peer for statistics and turns each result into a report of candidate
 * types, frame sizes and rates, bandwidth estimates, RTT and per-stream packet loss for an
 * observer. getStatsReport starts a java.util.Timer whose StatTimerTask asks the peer for stats
 * with this object as the callback, so results arrive in onComplete. onComplete parses the
 * StatsReport array into a new PlayRTCStatsReportData and posts it to the observer through
 * TaskSynchronizer. Loss is measured per interval: eight cumulative packet and lost counters from
 * the previous poll are kept in fields, reset when polling restarts, and subtracted from the
 * current ones. RatingValueImpl pairs a level with the rated number, and the report's rating
 * getters map RTT and loss onto levels.
 */
package com.weldano.playrtc.util;

import com.weldano.playrtc.FractionLost;
import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.PlayRTCStatsReport;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class PlayRTCStatsReportImpl implements StatsObserver {

	/**
	 * Snapshot of one poll, built fresh in each onComplete: setters are called while parsing, and
	 * the PlayRTCStatsReport getters are read by the observer. A field stays 0 or "" when its stat
	 * was absent from the poll.
	 */
	public class PlayRTCStatsReportData implements PlayRTCStatsReport {

		private String localCandidate = "";
		private String remoteCandidate = "";
		private int localFrameWidth = 0;
		private int localFrameHeight = 0;
		private int remoteFrameWidth = 0;
		private int remoteFrameHeight = 0;
		private int localFrameRate = 0;
		private int remoteFrameRate = 0;
		private int availableSendBandwidth = 0;
		private int availableReceiveBandwidth = 0;
		/**
		 * Holds the integer parsed from googRtt of the active candidate pair, or 0 when no pair
		 * was active.
		 */
		private int rtt = 0;
		/**
		 * The four loss fields hold lost packets divided by packets over the last interval,
		 * multiplied by 255.
		 */
		private float localAudioFractionLost = 0;
		private float localVideoFractionLost = 0;
		private float remoteAudioFractionLost = 0;
		private float remoteVideoFractionLost = 0;

		@Override
		public String getLocalCandidate() {
			return localCandidate;
		}

		public void setLocalCandidate(String localCandidate) {
			this.localCandidate = localCandidate;
		}

		@Override
		public String getRemoteCandidate() {
			return remoteCandidate;
		}

		public void setRemoteCandidate(String remoteCandidate) {
			this.remoteCandidate = remoteCandidate;
		}

		@Override
		public int getLocalFrameWidth() {
			return localFrameWidth;
		}

		public void setLocalFrameWidth(int localFrameWidth) {
			this.localFrameWidth = localFrameWidth;
		}

		@Override
		public int getLocalFrameHeight() {
			return localFrameHeight;
		}

		public void setLocalFrameHeight(int localFrameHeight) {
			this.localFrameHeight = localFrameHeight;
		}

		@Override
		public int getRemoteFrameWidth() {
			return remoteFrameWidth;
		}

		public void setRemoteFrameWidth(int remoteFrameWidth) {
			this.remoteFrameWidth = remoteFrameWidth;
		}

		@Override
		public int getRemoteFrameHeight() {
			return remoteFrameHeight;
		}

		public void setRemoteFrameHeight(int remoteFrameHeight) {
			this.remoteFrameHeight = remoteFrameHeight;
		}

		@Override
		public int getLocalFrameRate() {
			return localFrameRate;
		}

		public void setLocalFrameRate(int localFrameRate) {
			this.localFrameRate = localFrameRate;
		}

		@Override
		public int getRemoteFrameRate() {
			return remoteFrameRate;
		}

		public void setRemoteFrameRate(int remoteFrameRate) {
			this.remoteFrameRate = remoteFrameRate;
		}

		@Override
		public int getAvailableSendBandwidth() {
			return availableSendBandwidth;
		}

		public void setAvailableSendBandwidth(int availableSendBandwidth) {
			this.availableSendBandwidth = availableSendBandwidth;
		}

		@Override
		public int getAvailableReceiveBandwidth() {
			return availableReceiveBandwidth;
		}

		public void setAvailableReceiveBandwidth(int availableReceiveBandwidth) {
			this.availableReceiveBandwidth = availableReceiveBandwidth;
		}

		@Override
		public int getRtt() {
			return rtt;
		}

		public void setRtt(int rtt) {
			this.rtt = rtt;
		}

		@Override
		public RatingValue getFractionRating() {
			// The overall rating looks only at received (remote) video loss, rated against the
			// video thresholds.
			return getFractionLostLevel(PlayRTCContext.getVideoFractionLost(), this.remoteVideoFractionLost);
		}

		@Override
		public RatingValueImpl getLocalAudioFractionLost() {
			return getFractionLostLevel(PlayRTCContext.getAudioFractionLost(), this.localAudioFractionLost);
		}

		public void setLocalAudioFractionLost(float localAudioFractionLost) {
			this.localAudioFractionLost = localAudioFractionLost;
		}

		@Override
		public RatingValueImpl getLocalVideoFractionLost() {
			return getFractionLostLevel(PlayRTCContext.getVideoFractionLost(), this.localVideoFractionLost);
		}

		public void setLocalVideoFractionLost(float localVideoFractionLost) {
			this.localVideoFractionLost = localVideoFractionLost;
		}

		@Override
		public RatingValueImpl getRemoteAudioFractionLost() {
			return getFractionLostLevel(PlayRTCContext.getAudioFractionLost(), remoteAudioFractionLost);
		}

		public void setRemoteAudioFractionLost(float remoteAudioFractionLost) {
			this.remoteAudioFractionLost = remoteAudioFractionLost;
		}

		@Override
		public RatingValueImpl getRemoteVideoFractionLost() {
			return getFractionLostLevel(PlayRTCContext.getVideoFractionLost(), remoteVideoFractionLost);
		}

		public void setRemoteVideoFractionLost(float remoteVideoFractionLost) {
			this.remoteVideoFractionLost = remoteVideoFractionLost;
		}

		@Override
		public RatingValue getRttRating() {
			// Half the RTT is compared, and rtt/2 is integer division done before the float
			// comparison. So rtt 850 gives 425 and level 4, rtt 399 gives 199 and level 1, and rtt
			// 400 gives 200 and level 2. The stored value is the full rtt.
			RatingValue emodel = null;
			float rttFloat = rtt * 1.f;
			if(rtt/2 >= 500.f) {
				emodel = new RatingValueImpl(5, rttFloat);
			} else if(rtt/2 >= 400.f) {
				emodel = new RatingValueImpl(4, rttFloat);
			} else if(rtt/2 >= 300.f) {
				emodel = new RatingValueImpl(3, rttFloat);
			} else if(rtt/2 >= 200.f) {
				emodel = new RatingValueImpl(2, rttFloat);
			} else {
				emodel = new RatingValueImpl(1, rttFloat);
			}

			return emodel;
		}
		
		/**
		 * Returns the level of the first of the first five entries whose inclusive min..max range
		 * holds the value, so overlapping ranges resolve to the earlier entry. get(i) is called
		 * for every index up to 4 unless an earlier entry matches, so the list needs at least five
		 * entries.
		 */
		private RatingValueImpl getFractionLostLevel(ArrayList<FractionLost> flosts, float fractionLost) {
			for(int i = 0; i < 5; i++) {
				FractionLost flost = flosts.get(i);
				if(fractionLost >= flost.getMin() && fractionLost <= flost.getMax()) {
					return new RatingValueImpl(flost.getLevel(), fractionLost);
				}
			}
			
			// No range matched: the default RatingValueImpl has level 0 and value 0, so the
			// measured loss is not carried.
			return new RatingValueImpl();
		}
	}

	public class RatingValueImpl implements PlayRTCStatsReport.RatingValue {

		private int level = 0;
		private float value = 0;

		/**
		 * Gives level 0 and value 0, which getFractionLostLevel returns when no range matches.
		 */
		public RatingValueImpl() {

		}

		public RatingValueImpl(int level, float value) {
			this.level = level;
			// The value is stored as passed in, so getValue gives the RTT or loss that was rated.
			this.value = value;
		}

		@Override
		public int getLevel() {
			return level;
		}

		@Override
		public float getValue() {
			return value;
		}

	}

	/**
	 * Runs on the Timer's thread each period and passes the outer object to getStats as the
	 * StatsObserver, so results reach onComplete.
	 */
	public class StatTimerTask extends TimerTask {

		private WebRTCPeer oPeer = null;

		public StatTimerTask(WebRTCPeer oPeer) {
			this.oPeer = oPeer;
		}

		public void run() {
			if(oPeer != null) {
				oPeer.getStats(PlayRTCStatsReportImpl.this);
			}
		}

	}

	/**
	 * Non-null only while polling is scheduled; it is replaced by each getStatsReport and cleared
	 * by stopStatsReport.
	 */
	private Timer statsTimer = null;
	private PlayRTCStatsReportObserver reportObserver = null;

	/**
	 * These fields hold the cumulative counters seen by the previous onComplete, which the next
	 * poll subtracts to get per-interval loss.
	 */
	private int videoBeforePacketsSent = 0;
	private int videoBeforePacketsSentLost = 0;

	private int audioBeforePacketsSent = 0;
	private int audioBeforePacketsSentLost = 0;

	private int videoBeforePacketsReceived = 0;
	private int videoBeforePacketsReceivedLost = 0;

	private int audioBeforePacketsReceived = 0;
	private int audioBeforePacketsReceivedLost = 0;

	public void getStatsReport(WebRTCPeer oPeer, long interval, PlayRTCStatsReportObserver reportObserver) {
		// A null peer returns before anything changes, so any running timer and the old observer
		// stay in place.
		if(oPeer == null) return;

		this.reportObserver = reportObserver;

		//이전 주기가 종료되지 않았다면 종료하고 다시 주기 실행
		if(statsTimer != null) {
			statsTimer.cancel();
			statsTimer = null;
		}

		//interval 최소값은 2000ms로 함
		if(interval < 2000 ) {
			interval = 2000;
		}

		// With the baselines reset, the first report after a restart computes loss over the whole
		// cumulative counters.
		videoBeforePacketsSent = 0;
		videoBeforePacketsSentLost = 0;

		audioBeforePacketsSent = 0;
		audioBeforePacketsSentLost = 0;

		videoBeforePacketsReceived = 0;
		videoBeforePacketsReceivedLost = 0;

		audioBeforePacketsReceived = 0;
		audioBeforePacketsReceivedLost = 0;

		this.statsTimer = new Timer();
		StatTimerTask task = new StatTimerTask(oPeer);

		// The first run comes one interval after scheduling, not at once. For example, an interval
		// of 500 is raised to 2000, so the first poll is at 2 s and then every 2 s.
		this.statsTimer.scheduleAtFixedRate(task, interval, interval);
	}

	/**
	 * Cancelling drops the scheduled runs, but the baselines and the observer stay until the next
	 * getStatsReport.
	 */
	public void stopStatsReport() {
		if(statsTimer != null) {
			statsTimer.cancel();
			statsTimer = null;
		}
	}

	@Override
	public void onComplete(StatsReport[] reports) {

		// A new object per call means a report already posted to the observer is not changed by
		// the next poll.
		PlayRTCStatsReportData reportData = new PlayRTCStatsReportData();

		int videoPacketsSent = 0;
		int videoPacketsSentLost = 0;
		int audioPacketsSent = 0;
		int audioPacketsSentLost = 0;
		int videoPacketsReceived = 0;
		int videoPacketsReceivedLost = 0;
		int audioPacketsReceived = 0;
		int audioPacketsReceivedLost = 0;

		// Each report is matched by its type. The VideoBwe check is a separate if, so it is tested
		// for every report.
		for(StatsReport report : reports) {
			if(report.type.equals("googCandidatePair")) {
				//Active 연결에 대한 정보만 반영
				boolean isActiveConnection = false;
				String lcandi = "";
				String rcandi = "";
				// Stays "0" when the pair has no googRtt, so an active pair without it sets rtt to
				// 0.
				String rtt = "0";
				for(StatsReport.Value value : report.values) {
					if(value.name.equals("googActiveConnection")) {
						//Active 연결 여부
						if(value.value.equals("true")) {
							isActiveConnection = true;
						}
					} else if(value.name.equals("googLocalCandidateType")) {
						//Local Candidate
						lcandi = value.value;
					} else if(value.name.equals("googRemoteCandidateType")) {
						//Remote Candidate
						rcandi = value.value;
					} else if(value.name.equals("googRtt")) {
						//Round Trip Time
						rtt = value.value;
					}
				}

				// Only the active pair's values are kept; if several pairs are flagged active, the
				// last one in the array wins.
				if(isActiveConnection) {
					reportData.setLocalCandidate(lcandi);
					reportData.setRemoteCandidate(rcandi);
					reportData.setRtt(Integer.parseInt(rtt));
				}
			} else if(report.type.equals("ssrc")) {
				// Direction comes from the id suffix: ids ending in "send" are outgoing, and all
				// others are treated as incoming.
				boolean local = report.id.endsWith("send");
				boolean isVideo = false;
				int packets = 0;
				int packetsLost = 0;

				for(StatsReport.Value value : report.values) {
					if(local) {
						//Local 스트림 정보
						if(value.name.equals("googFrameWidthSent")) {
							reportData.setLocalFrameWidth(Integer.parseInt(value.value));
							// Only a frame-width stat marks the stream as video, so an ssrc report
							// without one is counted as audio.
							isVideo = true;
						} else if(value.name.equals("googFrameHeightSent")) {
							reportData.setLocalFrameHeight(Integer.parseInt(value.value));
						} else if(value.name.equals("googFrameRateSent")) {
							reportData.setLocalFrameRate(Integer.parseInt(value.value));
						} else if(value.name.equals("packetsSent")) {
							packets = Integer.parseInt(value.value);
						} else if(value.name.equals("packetsLost")) {
							packetsLost = Integer.parseInt(value.value);
						}
					} else {
						//Remote 스트림 정보
						if(value.name.equals("googFrameWidthReceived")) {
							reportData.setRemoteFrameWidth(Integer.parseInt(value.value));
							isVideo = true;
						} else if(value.name.equals("googFrameHeightReceived")) {
							reportData.setRemoteFrameHeight(Integer.parseInt(value.value));
						} else if(value.name.equals("googFrameRateReceived")) {
							reportData.setRemoteFrameRate(Integer.parseInt(value.value));
						} else if(value.name.equals("packetsReceived")) {
							packets = Integer.parseInt(value.value);
						} else if(value.name.equals("packetsLost")) {
							packetsLost = Integer.parseInt(value.value);
						}
					}
				}

				// Counts overwrite rather than add, so when several streams share a kind and
				// direction, only the last one in the array is used.
				if(isVideo) {
					if(local) {
						videoPacketsSent = packets;
						videoPacketsSentLost = packetsLost;
					} else {
						videoPacketsReceived = packets;
						videoPacketsReceivedLost = packetsLost;
					}
				} else {
					if(local) {
						audioPacketsSent = packets;
						audioPacketsSentLost = packetsLost;
					} else {
						audioPacketsReceived = packets;
						audioPacketsReceivedLost = packetsLost;
					}
				}
			}

			if(report.type.equals("VideoBwe")) {
				for(StatsReport.Value value : report.values) {
					if(value.name.equals("googAvailableSendBandwidth")) {
						reportData.setAvailableSendBandwidth(Integer.parseInt(value.value));
					} else if(value.name.equals("googAvailableReceiveBandwidth")) {
						reportData.setAvailableReceiveBandwidth(Integer.parseInt(value.value));
					}
				}
			}
		}

		float localVideoFractionLost = 0;
		// Example: the previous poll had 1000 sent and 10 lost, and this one has 1200 sent and 15
		// lost. That gives 5/200 = 0.025, times 255 = 6.375. When no packets passed since the last
		// poll, the fraction stays 0, so there is no division by zero.
		int localVideoLost = videoPacketsSentLost - videoBeforePacketsSentLost;
		int localVideoSent = videoPacketsSent - videoBeforePacketsSent;

		if (localVideoSent != 0) {
			localVideoFractionLost = (localVideoLost * 1.0f) / (localVideoSent * 1.0f) * 255;
		}
		reportData.setLocalVideoFractionLost(localVideoFractionLost);

		float localAudioFractionLost = 0;
		int localAudioLost = audioPacketsSentLost - audioBeforePacketsSentLost;
		int localAudioSent = audioPacketsSent - audioBeforePacketsSent;

		if (localAudioSent != 0) {
			localAudioFractionLost = (localAudioLost * 1.0f) / (localAudioSent * 1.0f) * 255;
		}
		reportData.setLocalAudioFractionLost(localAudioFractionLost);

		float remoteVideoFractionLost = 0;
		int remoteVideoLost = videoPacketsReceivedLost - videoBeforePacketsReceivedLost;
		int remoteVideoSent = videoPacketsReceived - videoBeforePacketsReceived;

		if (remoteVideoSent != 0) {
			remoteVideoFractionLost = (remoteVideoLost * 1.0f) / (remoteVideoSent * 1.0f) * 255;
		}
		reportData.setRemoteVideoFractionLost(remoteVideoFractionLost);


		float remoteAudioFractionLost = 0;
		int remoteAudioLost = audioPacketsReceivedLost - audioBeforePacketsReceivedLost;
		int remoteAudioSent = audioPacketsReceived - audioBeforePacketsReceived;

		if (remoteAudioSent != 0) {
			remoteAudioFractionLost = (remoteAudioLost * 1.0f) / (remoteAudioSent * 1.0f) * 255;
		}
		reportData.setRemoteAudioFractionLost(remoteAudioFractionLost);

		// The baselines are updated only after all four fractions are computed. A stream missing
		// from this poll sets its baseline to 0, so the next delta uses its whole counter.
		videoBeforePacketsSent = videoPacketsSent;
		videoBeforePacketsSentLost = videoPacketsSentLost;
		audioBeforePacketsSent = audioPacketsSent;
		audioBeforePacketsSentLost = audioPacketsSentLost;
		videoBeforePacketsReceived = videoPacketsReceived;
		videoBeforePacketsReceivedLost = videoPacketsReceivedLost;
		audioBeforePacketsReceived = audioPacketsReceived;
		audioBeforePacketsReceivedLost = audioPacketsReceivedLost;

		// The observer field is checked here, but the runnable reads it again when
		// TaskSynchronizer.post runs it.
		if(reportObserver != null) {
			//TaskSynchronizer를 통해 옵저버에 결과 전달
			TaskSynchronizer.post(new Runnable() {
				@Override
				public void run() {
					reportObserver.onStatsReport(reportData);
				}
			});
		}

	}
}
