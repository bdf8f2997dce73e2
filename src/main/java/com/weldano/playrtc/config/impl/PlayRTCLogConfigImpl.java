package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCLogConfig;

/**
 * Creates both nested configs up front, so console and file are never null after construction.
 */
public class PlayRTCLogConfigImpl extends PlayRTCLogConfig {
	
	public PlayRTCLogConfigImpl() {
		super();
		
		console	= new ConsoleLogConfigImpl();
		file	= new FileLogConfigImpl();
	}
	
	
	public class ConsoleLogConfigImpl extends ConsoleLogConfig {
		/**
		 * Default level 5, which getLogLevel maps to "WARN".
		 */
		private int level = 5;

		public int getLevel() {
			return level;
		}

		@Override
		public void setLevel(int level) {
			this.level = level;
		}
		
	}
	
	public class FileLogConfigImpl extends FileLogConfig {
		private int level = 5;
		/**
		 * Kept as given; no range is checked here.
		 */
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
	 * Maps 2 through 6 to VERBOSE, DEBUG, INFO, WARN and ERROR, the same order as Android log
	 * priorities. Any other value, including 0, 1 and anything above 6, gives "NONE".
	 */
	public String getLogLevel( int level ) {
		if( level == 2 )	return "VERBOSE";
		if( level == 3 )	return "DEBUG";
		if( level == 4 )	return "INFO";
		if( level == 5 )	return "WARN";
		if( level == 6 )	return "ERROR";
		
		return "NONE";
	}
}
