/*
 * Base state for SDP signaling tasks. It is a TimerTask so a subclass can be scheduled on a Timer,
 * and it carries the peer id, SDP type, SDP JSON object, the Timer and the SDP split into ordered
 * sections.
 */
package com.weldano.playrtc.connector.signal.impl;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SignalingSdp extends TimerTask
{
	/**
	 * One section of SDP text as ordered lines, with a name and position set when a subclass
	 * parses an m= line.
	 */
	protected class SdpMid
	{
		private ArrayList<String> mid	= new ArrayList<String>();
		private String midName			= null;
		private int midIndex			= -1;

		public SdpMid()
		{
		}

		public String getMidName()
		{
			return midName;
		}

		public void setMidName(String name)
		{
			midName	= name;
		}

		public void setMidIndex(int index)
		{
			midIndex	= index;
		}

		public int getMidIndex()
		{
			return midIndex;
		}

		public void addLine(String line)
		{
			mid.add(line);
		}

		public ArrayList<String> getList()
		{
			return mid;
		}

		/**
		 * One-shot: ends each line with CRLF, then empties and drops the list, so the section must
		 * not be rendered or extended afterwards.
		 */
		@Override
		public String toString()
		{
			int cnt	= mid.size();

			StringBuilder sb	= new StringBuilder();

			for (int i = 0; i < cnt; i++)
			{
				sb.append(mid.get(i)).append("\r\n");
			}

			mid.clear();
			mid	= null;
			return sb.toString();
		}
	}

	protected String peerId		= null;
	protected String sdpType	= null;
	protected JSONObject oSdp	= null;
	protected Timer timer		= null;

	protected ArrayList<SdpMid> mids	= new ArrayList<SignalingSdp.SdpMid>();

	public abstract JSONObject getSdp() throws JSONException;
	public abstract ArrayList<JSONObject> getCandidateList();
}
