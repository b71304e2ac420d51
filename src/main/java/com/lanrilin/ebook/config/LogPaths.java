package com.lanrilin.ebook.config;

/**
 * 日志路径
 *
 */
public class LogPaths {
	/**
	 * 应用log日志根目录
	 */
	public static String rootPath = "";

	/**
     * 电子书日志根目录
     */
	public static String ebookPath = rootPath + "ebook/";
	
	/**
	 * crash日志根目录
	 */
	public static String crashLogPath = rootPath + "crashlog/";
	
	/**
	 * crash日志
	 */
	public static String crashFileName = "crash_file_upload.log";
}
