/*
 * Gives the superclass console and file log settings, with each level defaulting to Android's
 * Log.WARN, and turns a level constant back into its name for display.
 */
package com.weldano.playrtc.config.impl;

import android.util.Log;

import com.weldano.playrtc.config.PlayRTCLogConfig;

public class PlayRTCLogConfigImpl extends PlayRTCLogConfig {
	
	public PlayRTCLogConfigImpl() {
		super();
		
		// Both superclass fields are non-null once construction ends.
		console	= new ConsoleLogConfigImpl();
		file	= new FileLogConfigImpl();
	}
	
	
	public class ConsoleLogConfigImpl extends ConsoleLogConfig {
		private int level = Log.WARN;

		public int getLevel() {
			return level;
		}

		@Override
		public void setLevel(int level) {
			this.level = level;
		}
		
	}
	
	public class FileLogConfigImpl extends FileLogConfig {
		private int level = Log.WARN;
		private int rolling = 10;
		private String logPath = null;
		
		public int getLevel() {
			return level;
		}

		@Override
		public void setLevel(int level) {
			this.level = level;
		}

		public int getRolling() {
			return rolling;
		}

		@Override
		public void setRolling(int rolling) {
			this.rolling = rolling;
		}

		public String getLogPath() {
			return logPath;
		}

		@Override
		public void setLogPath(String logPath) {
			this.logPath = logPath;
		}
	}

	/**
	 * Checks the value against the android.util.Log priority constants. Any other value, such as
	 * Log.ASSERT or a custom number, returns "NONE".
	 */
	public String getLogLevel( int level ) {
		if( level == Log.VERBOSE )	return "VERBOSE";
		if( level == Log.DEBUG )	return "DEBUG";
		if( level == Log.INFO )	return "INFO";
		if( level == Log.WARN )	return "WARN";
		if( level == Log.ERROR )	return "ERROR";
		
		return "NONE";
	}
}
