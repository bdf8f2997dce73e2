/*
 * Logs WebRTC statistics for one remote peer to a file as a JSON-shaped document, one entry per
 * timer tick. Calls go in order: start stores the header fields, opens the file for appending and
 * starts a fixed-rate Timer; setPeer writes the header and opens the data array; stop writes the
 * footer and closes the file. Each tick, run asks the peer for stats through a new
 * PeerStatsObserver, whose onComplete builds an entry with a timestamp, this process's CPU figure
 * and the filtered reports, then passes it to onStatsReport. The timer thread, stats callbacks and
 * stop share the FileWriter, so writes and close lock on it.
 */
package com.weldano.playrtc.util;

import android.util.Log;

import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class PlayRTCPeerMonitor extends TimerTask {
	
	/**
	 * Null before start, after a failed open and after stop; writeReportData writes nothing while
	 * it is null.
	 */
	private FileWriter fw = null;
	private Timer timer = null;
	
	private String channelId = null;
	private String peerId = null;
	private String fileName = "";
	private boolean isStarted = false;
	/**
	 * Count of entries passed to onStatsReport since start; while zero, the next entry is written
	 * without a leading comma.
	 */
	private int logCount = 0;
	private String sdkVersion = null;
	private String device = "";
	private String osVersion = "";
	
	public interface IPlayRTCPeerStatsObserver {
		public void onPeerStatsObserver(final String report);
	}
	
	/**
	 * Builds entries the same way as PeerStatsObserver, but takes the peer per call and keeps the
	 * given observer; its onComplete still writes through onStatsReport.
	 */
	public class PeerSimpleStatsObserver implements StatsObserver {
		private IPlayRTCPeerStatsObserver observer = null;
		public PeerSimpleStatsObserver() {
		}
		
		public void getPeerStats(final WebRTCPeer peer, IPlayRTCPeerStatsObserver observer) {
			this.observer = observer;
			peer.getStats(this);
		} 

		@Override
		public void onComplete(StatsReport[] reports) {
			StringBuilder outString = new StringBuilder();
        	// Entries after the first start with a comma so they join the data array opened by
        	// setPeer.
        	if( logCount > 0 ){
        		outString.append("\t\t,{\n");
        	}else{
        		outString.append("\t\t{\n");
        	}
        	
        	int i = 0;
            for ( StatsReport report : reports ) {
            	// Reports of these three types are dropped before counting, so i numbers only kept
            	// reports.
            	if( report.type.equals("googCertificate") || report.type.equals("googLibjingleSession") || 
            			    report.type.equals("googTrack") ){
            		continue;
            	}
            	// The timestamp, CPU figure and opening of the report array are written once, just
            	// before the first kept report.
            	if( i == 0 ) {
            		outString.append("\t\t\t\"timestamp\":").append(new Date().getTime()).append("\n")
	            				 .append("\t\t\t,\"cpu\":").append(getCpuUsage()).append("\n")
	            				 .append("\t\t\t,\"report\":[\n");
        			
            	}
            	outString.append(getFormattedReport(i, report));
            	i++;
            }
            
            outString.append("\t\t\t]\n");
            outString.append("\t\t}\n");
            
            // Hands the finished entry to the outer monitor, which appends it to the file and
            // bumps logCount.
            PlayRTCPeerMonitor.this.onStatsReport(outString.toString());
        }
		
        // Reads this process's CPU column from the output of "top"
        public String getCpuUsage(){
        	// Runs top for one iteration, takes the first line starting with this process id,
        	// splits it on runs of spaces and returns the third field without its percent sign;
        	// for example, a line "4321 1 7% S" gives "7". It returns "0" when no line matches or
        	// running or reading top throws.
        	Runtime runtime = Runtime.getRuntime();
	    	String result = "0";
	 	   	try{
	 	   		String command = "top -n 1 -d 0 ";
	 	   		Process proc = runtime.exec(command);
	 	   		BufferedReader reader = new BufferedReader( new InputStreamReader(proc.getInputStream()));
	 		    String line;
	 		    while((line = reader.readLine()) != null){
	 		        if( line.startsWith( Integer.toString( android.os.Process.myPid() ) ) == true ) {
	 		        	String[] segs = line.trim().split("[ ]+");
	 		            result = segs[2].replace("%", "" );
	 		            break;
	 		        }
	 		    }
	 		    reader.close();
	 		    proc.destroy();
	 	   	}catch(Exception e){
	 	   		e.fillInStackTrace();
	 	        Log.e("Process Manager", "Unable to execute top command");
	 	    }
	 	    return result;
        }
        /**
         * The id, type and media lines come first, so every value line starts with a comma; idx
         * above zero adds a comma before the object itself.
         */
        private String getFormattedReport(final int idx, final StatsReport report) {
            StringBuilder sb = new StringBuilder();
            boolean isMedia = report.type.equals("ssrc");
            boolean local = report.id.endsWith("send");
            boolean isVideo = false;
            
            for ( StatsReport.Value value : report.values ) {
            	sb.append("\t\t\t\t,\"").append(value.name).append("\":\"").append(value.value).append("\"\n");
            	if( isVideo == false && value.name.startsWith("googFrame")) {
            		isVideo = true;
            	}
            }
            
            // Only ssrc reports get a media label, from the send suffix and whether any value name
            // starts with googFrame; for example type ssrc, an id ending in send and a googFrame
            // value give local-video, while any other type gives none.
            String media = ( isMedia ) ? String.format("%s-%s", (local) ? "local" : "remote", ((isVideo) ? "video" : "audio") ) : "none";
            return String.format("\t\t\t%s{\n" +
                			                  "\t\t\t\t\"id\":\"%s\"\n" +
                			                  "\t\t\t\t,\"type\":\"%s\"\n" +
                			                  "\t\t\t\t,\"media\":\"%s\"\n" +
                			                  "%s" +
                			              "\t\t\t}\n", ((idx > 0) ? "," : "" ), report.id, report.type, media, sb.toString() );
        }
	}
	
	/**
	 * Stats callback bound to one peer at construction; run creates a fresh one each tick.
	 */
	public class PeerStatsObserver implements StatsObserver {
		private WebRTCPeer peer = null;
		public PeerStatsObserver( final WebRTCPeer peer ) {
			this.peer = peer;
		}
	
		public void getPeerStats() {
			this.peer.getStats(this);
		}
		
		/**
		 * Same body as PeerSimpleStatsObserver.onComplete, so a change to the entry layout has to
		 * be made in both.
		 */
		@Override
		public void onComplete(StatsReport[] reports) {
			StringBuilder outString = new StringBuilder();
        	if( logCount > 0 ){
        		outString.append("\t\t,{\n");
        	}else{
        		outString.append("\t\t{\n");
        	}
        	
        	int i = 0;
            for ( StatsReport report : reports ) {
            	if( report.type.equals("googCertificate") || report.type.equals("googLibjingleSession") || 
            			    report.type.equals("googTrack") ){
            		continue;
            	}
            	if( i == 0 ) {
            		outString.append("\t\t\t\"timestamp\":").append(new Date().getTime()).append("\n")
	            				 .append("\t\t\t,\"cpu\":").append(getCpuUsage()).append("\n")
	            				 .append("\t\t\t,\"report\":[\n");
        			
            	}
            	outString.append(getFormattedReport(i, report));
            	i++;
            }
            
            outString.append("\t\t\t]\n");
            outString.append("\t\t}\n");
            
            PlayRTCPeerMonitor.this.onStatsReport(outString.toString());
        }

        // Reads this process's CPU column from the output of "top"
        public String getCpuUsage(){
        	Runtime runtime = Runtime.getRuntime();
	    	String result = "0";
	 	   	try{
	 	   		String command = "top -n 1 -d 0 ";
	 	   		Process proc = runtime.exec(command);
	 	   		BufferedReader reader = new BufferedReader( new InputStreamReader(proc.getInputStream()));
	 		    String line;
	 		    while((line = reader.readLine()) != null){
	 		        if( line.startsWith( Integer.toString( android.os.Process.myPid() ) ) == true ) {
	 		        	String[] segs = line.trim().split("[ ]+");
	 		            result = segs[2].replace("%", "" );
	 		            break;
	 		        }
	 		    }
	 		    reader.close();
	 		    proc.destroy();
	 	   	}catch(Exception e){
	 	   		e.fillInStackTrace();
	 	        Log.e("Process Manager", "Unable to execute top command");
	 	    }
	 	    return result;
        }
        /**
         * Same layout as PeerSimpleStatsObserver.getFormattedReport.
         */
        private String getFormattedReport(final int idx, final StatsReport report) {
            StringBuilder sb = new StringBuilder();
            boolean isMedia = report.type.equals("ssrc");
            boolean local = report.id.endsWith("send");
            boolean isVideo = false;
            
            for ( StatsReport.Value value : report.values ) {
            	sb.append("\t\t\t\t,\"").append(value.name).append("\":\"").append(value.value).append("\"\n");
            	if( isVideo == false && value.name.startsWith("googFrame")) {
            		isVideo = true;
            	}
            }
            
            String media = ( isMedia ) ? String.format("%s-%s", (local) ? "local" : "remote", ((isVideo) ? "video" : "audio") ) : "none";
            return String.format("\t\t\t%s{\n" +
                			                  "\t\t\t\t\"id\":\"%s\"\n" +
                			                  "\t\t\t\t,\"type\":\"%s\"\n" +
                			                  "\t\t\t\t,\"media\":\"%s\"\n" +
                			                  "%s" +
                			              "\t\t\t}\n", ((idx > 0) ? "," : "" ), report.id, report.type, media, sb.toString() );
        }
	}
	
	/**
	 * Peer whose stats are polled; run does nothing until setPeer sets it, and stop clears it.
	 */
	private WebRTCPeer oRtcPeer = null;
	
	public PlayRTCPeerMonitor() {
		
	}
	public boolean isStarted(){
		return this.isStarted;
	}
	/**
	 * Returns true at once if already started, leaving all settings unchanged; returns false with
	 * no side effects when mntFileName is null.
	 */
	public boolean start( final String osVersion, final String device, final String appVersion, final String channelId, final String peerId, final String mntFileName, long interval ) {
		if( isStarted ) {
			return isStarted;
		}
		
		if (mntFileName != null) {
			this.device = device;
			this.osVersion = osVersion;
			this.sdkVersion = appVersion;
			this.channelId = channelId;
			this.peerId = peerId;
			// A non-positive interval falls back to 1000 ms, used both as the first delay and as
			// the period.
			if( interval <= 0 ) {
				interval = 1000;
			}
			this.fileName = mntFileName;
			if (this.fileName != null) {
				try {
					// Append mode: restarting with the same file name adds a new document after
					// the old contents instead of replacing them.
					fw = new FileWriter(this.fileName, true);
				} catch (IOException e) {
					e.printStackTrace();
					fw = null;
					// A failed open leaves isStarted false and starts no timer, so start can be
					// called again.
					return false;
				}
			}
			// Reset so the first entry of this run carries no leading comma.
			this.logCount = 0;
			this.isStarted = true;
			timer = new Timer();
			// A new wrapper task is built on each start, since a Timer rejects a TimerTask that
			// was scheduled before, as this object would be on a second start.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() { PlayRTCPeerMonitor.this.run(); }
			}, interval, interval);
			return true;
		}
		
		return false;
	}

	/**
	 * Must follow a successful start: the header uses the values stored there, and with fw still
	 * null writeReportData drops it. peer must be non-null, as its peer id is read at once.
	 */
	public void setPeer( final WebRTCPeer peer ) {
		this.oRtcPeer = peer;
		String pId = this.oRtcPeer.getPeerId();
		StringBuilder outString = new StringBuilder();
		outString.append("{\n")
				.append("\t\"header\":{\n")
				.append("\t\t\"platform\":{\n")
				.append("\t\t\t\"os\":\"android\"\n")
				.append("\t\t\t,\"version\":\"").append(this.osVersion).append("\"\n")
				.append("\t\t\t,\"device\":\"").append(this.device).append("\"\n")
				.append("\t\t\t,\"sdk\":\"").append(this.sdkVersion).append("\"\n")
				.append("\t\t}\n")
				.append("\t\t,\"channelid\":\"").append(this.channelId).append("\"\n")
				.append("\t\t,\"localPeerid\":\"").append(this.peerId).append("\"\n")
				.append("\t\t,\"remotePeerid\":\"").append(pId).append("\"\n")
				.append("\t\t,\"startTime\":").append(new Date().getTime()).append("\n")
			.append("\t}\n")
			.append("\t,\"data\":[\n");
		// Leaves the data array open; entries from onStatsReport and the footer from stop complete
		// it.
		this.writeReportData(outString.toString());
	}
	
	public void getSimpleReport( final WebRTCPeer peer, IPlayRTCPeerStatsObserver observer ) {
	}
	
	/**
	 * Cancels the timer first so no new tick starts; a stats reply already requested may still
	 * arrive, and once fw is cleared its entry is dropped.
	 */
	public void stop() {
		if( this.timer != null ) {
			this.timer.cancel();
		}
		this.timer = null;
		
		StringBuilder outString = new StringBuilder();
		outString.append("\t]\n")
				 .append("\t,\"footer\":{\n")
				 .append("\t\t\"endTime\":").append(new Date().getTime()).append("\n")
				 .append("\t}\n")
				 .append("}\n");

		// The footer is written before the file closes; when start never opened a file, nothing is
		// written.
		writeReportData(outString.toString());
		if (this.fw != null) {
			try {
				// Locking the writer makes close wait for any write in progress on another thread.
				synchronized( this.fw ) {
					this.fw.close();
					this.fw = null;
				}
			} catch (IOException e) {
				this.fw = null;
			}
		}
		this.isStarted = false;
		this.oRtcPeer = null;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Called on the Timer thread through the wrapper task built in start; each tick sends one
	 * stats request and leaves writing to the observer's onComplete.
	 */
	@Override
	public void run() {
		if( this.oRtcPeer == null ) {
			return;
		}
		
		PeerStatsObserver observer = new PeerStatsObserver( this.oRtcPeer );
		observer.getPeerStats();
	}
	
	/**
	 * logCount rises even when the write is dropped, so the comma choice follows calls, not lines
	 * actually written.
	 */
	public void onStatsReport(final String report) {
		this.writeReportData(report);
		this.logCount++;
	}

	/**
	 * Returns true only when the report reached the FileWriter; a null report, a missing writer or
	 * an IOException gives false.
	 */
	private boolean writeReportData(final String report) {
		// Read once, as stop may clear the field on another thread after this check.
		final FileWriter fw = this.fw;
		if (fw == null) {
			return false;
		}

		synchronized (fw) {
			try {
				// Rechecking the field inside the lock skips the write when stop closed and
				// cleared the writer between the read above and taking the lock.
				if (this.fw != null && report != null) {
					fw.write(report);
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
