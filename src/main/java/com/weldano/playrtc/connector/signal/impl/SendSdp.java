/*
 * Holds one local SDP until its ICE candidates have been gathered, then emits it once, with each
 * candidate written into its media section. The constructor schedules this task on its own Timer,
 * and until then addCandidate queues candidate lines by sdpMid. The first of two paths does the
 * work: the timeout firing run, which hands the result to the listener, or a direct getSdp call.
 * Either path splits the SDP text into sections, appends the queued lines and renders the text.
 * Rendering cancels the timer, so the other path reuses that text and later candidates are
 * dropped.
 */
package com.weldano.playrtc.connector.signal.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSdp extends SignalingSdp
{
	public interface ISdpGenerateListener
	{
		public void onGenerateSdp(String peerId, String type, JSONObject oSdp);
	}

	/**
	 * Candidate lines waiting to be appended to the audio, video or data section, each already
	 * prefixed with a=.
	 */
	private LinkedList<String> videoCandidates	= new LinkedList<String>();
	private LinkedList<String> audioCandidates	= new LinkedList<String>();
	private LinkedList<String> dataCandidates   = new LinkedList<String>();

	private ISdpGenerateListener listener	= null;

	/**
	 * Set after the first parse, so whichever of run and getSdp comes second does not split the
	 * text or append the candidates again.
	 */
	private boolean parseSdpEnded   = false;

	private String nagSdp           = null;

	public SendSdp(String peerId, String sdpType, JSONObject sdp, long timeout, ISdpGenerateListener listener)
	{
		this.peerId		= peerId;
		this.sdpType	= sdpType;
		oSdp			= sdp;
		this.listener	= listener;

		// The wait counts from construction; a candidate arriving after the SDP is rendered is
		// ignored because the timer is then null.
		setTimeout(timeout);
	}

	public String getSdpType()
	{
		return sdpType;
	}

	/**
	 * Builds the final SDP on demand, which also cancels the timer so run will not deliver it a
	 * second time. Synchronized with run and addCandidate, which come on other threads.
	 */
	public synchronized JSONObject getSdp()
	{
		parseSdp();

		try
		{
			oSdp.put("sdp", getNagSDP());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return oSdp;
	}

	@Override
	public ArrayList<JSONObject> getCandidateList()
	{
		return null;
	}

	@Override
	public synchronized void run()
	{	
		// getSdp has already taken the SDP and cleared the timer.
		if (this.timer == null)	return;

		parseSdp();

		try
		{
			oSdp.put("sdp", getNagSDP());

			if (listener != null)
			{
				listener.onGenerateSdp(peerId, sdpType, oSdp);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void addCandidate(JSONObject candidate)
	{
		if (this.timer == null)
		{
			return;
		}

		try
		{
			// A candidate that lacks either field, or whose sdpMid is not audio, video or data, is
			// dropped; {sdpMid: video, candidate: candidate:1 ...} becomes a=candidate:1 ... in
			// the video list.
			String type	= candidate.getString("sdpMid");
			String candidateStr	= candidate.getString("candidate");

			if (type.equals("audio") == true)
			{
				audioCandidates.add("a=" + candidateStr);
			}
			else if (type.equals("video") == true)
			{
				videoCandidates.add("a=" + candidateStr);
			}
			else if (type.equals("data") == true)
			{
				dataCandidates.add("a=" + candidateStr);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the lists null, so this object can no longer parse the SDP or collect candidates; an
	 * SDP already rendered is still returned by getSdp.
	 */
	public synchronized void clear()
	{
		mids.clear();
		mids			= null;
		videoCandidates.clear();
		videoCandidates	= null;
		audioCandidates.clear();
		audioCandidates	= null;
		dataCandidates.clear();
		dataCandidates = null;
	}

	private void setTimeout(long timeout)
	{
		clearTimeout();
		timer = new Timer();
		// A TimerTask can be scheduled only once, and this is called only from the constructor.
		timer.schedule(this, timeout);
	}

	private void clearTimeout()
	{
		if (timer != null)
		{
			// Cancelling the Timer discards the pending run and ends its thread; called from
			// within run it only stops further executions.
			timer.cancel();
		}

		timer = null;
	}

	/**
	 * Renders only once, because SdpMid.toString clears its lines; later calls return the same
	 * text.
	 */
	private String getNagSDP()
	{
		clearTimeout();

		if (nagSdp != null)	return nagSdp;

		StringBuilder sb = new StringBuilder();

		// Join all mid sections, including their a= candidate lines
		int cnt	= mids.size();
		for (int i = 0; i < cnt; i++)
		{
			SdpMid mid	= mids.get(i);

			sb.append(mid.toString());
		}

		nagSdp	= sb.toString();
		return nagSdp;
	}

	private void parseSdp()
	{
		if (parseSdpEnded == true)	return;

		String strSdp	= null;
		try
		{
			strSdp = oSdp.getString("sdp");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		SdpMid	mid	= null;

		String[] lines	= strSdp.split("\r\n");
		
		int cnt = lines.length;
		int midIndex	= 0;
		for (int i = 0; i < cnt; i++)
		{
			String line	= lines[i];

			// The first line always opens an unnamed header section, so the media sections start
			// at index 1.
			if (i == 0)
			{
				mid	= new SdpMid();
				mids.add(mid);
			}
			else if (line.startsWith("m=audio") == true)
			{
				mid				= new SdpMid();
				mids.add(mid);
				mid.setMidIndex(midIndex);
				mid.setMidName("audio");
				midIndex++;
			}
			else if (line.startsWith("m=video") == true)
			{
				mid				= new SdpMid();
				mids.add(mid);
				mid.setMidIndex(midIndex);
				mid.setMidName("video");
				midIndex++;
			}
			else if (line.startsWith("m=application") == true)
			{
				mid				= new SdpMid();
				mids.add(mid);
				mid.setMidIndex(midIndex);
				mid.setMidName("data");
				midIndex++;
			}

			mid.addLine(line);
		}
		LinkedList<String> candidates	= null;

		cnt	= mids.size();
		// Starting at 1 skips the header, whose null name would fail the equals checks; v=0,
		// m=audio, a=x, m=video gives header [v=0], audio [m=audio, a=x, queued audio lines],
		// video [m=video, queued video lines].
		for (int i = 1; i < cnt; i++)
		{
			mid	= mids.get(i);
			if (mid.getMidName().equals("audio") == true)
			{
				candidates	= audioCandidates;			
			}
			else if (mid.getMidName().equals("video") == true)
			{
				candidates	= videoCandidates;
			}
			else if (mid.getMidName().equals("data") == true)
			{
				candidates	= dataCandidates;
			}

			for (int k = 0, scnt = candidates.size(); k < scnt; k++)
			{
				mid.addLine(candidates.get(k));
			}
		}

		parseSdpEnded = true;
	}
}
