package com.weldano.playrtc.config;

/**
 * 로그 설정 class
 *
 */
public abstract class PlayRTCLogConfig {

	/**
	 * 콘솔 로그 설정 class
	 * 
	 */
	public abstract class ConsoleLogConfig {
		/**
		 * 로그 레벨 설정
		 * 
		 * @param level Log.INFO, Log.DEBUG, Log.ERROR, Log.VERBOSE .. 
		 */
		public abstract void setLevel(int level);
	}
	
	/**
	 * 파일 로그 설정 class
	 */
	public abstract class FileLogConfig {
		/**
		 * 로그 레벨 설정
		 * 
		 * @param level Log.INFO, Log.DEBUG, Log.ERROR, Log.VERBOSE 
		 */
		public abstract void setLevel(int level);
		
		/**
		 * 로그를 출력할 directory 경로 설정
		 * 
		 * @param path : log directory's path
		 */
		public abstract void setLogPath(String path);
		
		/**
		 * 로그 파일의 rolling 값을 설정 한다.
		 * 
		 * @param size : rolling 값
		 */
		public abstract void setRolling(int size);
	}
	/**
	 * 콘솔 로그 설정 class
	 */
	public ConsoleLogConfig console;
	
	/**
	 * 파일 로그 설정 class
	 */
	public FileLogConfig file;
}
