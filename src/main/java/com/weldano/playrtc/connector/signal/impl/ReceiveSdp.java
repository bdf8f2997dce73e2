/*
 * Wraps an SDP received from a peer and separates its ICE candidate lines from the rest. getSdp
 * must run first: it rewrites the sdp field of the held object without candidates and records each
 * candidate in the inherited mids list. getCandidateList then turns those records into candidate
 * objects.
 */
package com.weldano.playrtc.connector.signal.impl;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveSdp extends SignalingSdp {


	public ReceiveSdp(String peerId, String sdpType, JSONObject sdp) {
		this.peerId = peerId;
		this.sdpType = sdpType;
		oSdp = sdp;
	}
	

	
	/**
	 * Changes and returns the same object that was passed to the constructor, not a copy.
	 */
	@Override
	public JSONObject getSdp() throws JSONException {
		String sdp = parseSdp();
		
		try {
			oSdp.put("sdp", sdp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return oSdp;
	}
	
	
	
	/**
	 * Yields one object per stored candidate, tagged with its section's index as sdpMLineIndex and
	 * its name as sdpMid. The list stays empty until parseSdp has filled mids.
	 */
	@Override
	public ArrayList<JSONObject> getCandidateList() {
		ArrayList<JSONObject> candidates = new ArrayList<JSONObject>();
		
		int cnt = mids.size();
		for (int i = 0; i < cnt; i++) {
			SdpMid mid = mids.get(i);
			ArrayList<String> list = mid.getList();		
			int scnt = list.size();
			for (int k = 0; k < scnt; k++) {
				String candidate = list.get(k);
				try {
					JSONObject oCandidate = new JSONObject();
					oCandidate.put("type", "candidate");
					oCandidate.put("sdpMLineIndex", mid.getMidIndex());
					oCandidate.put("sdpMid", mid.getMidName());
					oCandidate.put("candidate", candidate);
					
					candidates.add(oCandidate);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return candidates;		
	}
	

	@Override
	public void run() {
		
	}
	
	
	
	// Removes candidate lines from the SDP and collects them per media section. A message without
	// a readable "sdp" field is handed back to the caller as JSONException.
	private String parseSdp() throws JSONException {
		StringBuilder sb = new StringBuilder();
		
		String strSdp = null;
		try {
			strSdp = oSdp.getString("sdp");
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		// Expects CRLF line endings. Kept lines are joined again with CRLF, so the result ends
		// with a trailing CRLF.
		String lines[] = strSdp.split("\r\n");
		int cnt = lines.length;
		int midIndex = 0;
		SdpMid mid = null;
		
		for (int i = 0; i < cnt; i++) {
			
			String line = lines[i];
			
			// Audio, video and application sections are numbered 0, 1, 2 in order of appearance,
			// so with audio then video the video section gets index 1; application sections are
			// named "data".
			if (line.startsWith("m=audio")) {				
				mid = new SdpMid();
				mids.add(mid);
				mid.setMidIndex(midIndex);
				mid.setMidName("audio");
				
				midIndex++;
			} else if (line.startsWith("m=video")) {
				mid = new SdpMid();
				mids.add(mid);
				mid.setMidIndex(midIndex);
				mid.setMidName("video");
				
				midIndex++;
			} else if (line.startsWith("m=application")) {
				mid = new SdpMid();
				mids.add(mid);
				mid.setMidIndex(midIndex);
				mid.setMidName("data");
				
				midIndex++;
			}
			
			
			// Candidate lines go to the current section with "a=" removed and CRLF appended, so
			// "a=candidate:1 1 udp ..." is stored as "candidate:1 1 udp ..." followed by CRLF.
			// Every other line, including the m= lines, stays in the SDP.
			if (line.startsWith("a=candidate")) {
				mid.addLine(line.replace("a=", "") + "\r\n");
			} else {
				sb.append(line).append("\r\n");
			}
		}

		
		return sb.toString();
	}	
	
}
