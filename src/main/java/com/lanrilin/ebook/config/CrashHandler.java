/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the default
 * handler that was set before it. On a crash, writeCrashLog saves the exception on a helper thread
 * in two forms: a full trace with causes through saveReport, and a timestamped append log of the
 * message and frames. The earlier handler then gets the crash. Nothing happens until install is
 * called.
 */
package com.lanrilin.ebook.config;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/** CrashHandler实例 */
	private static CrashHandler instance;
	/** 是否已安装 */
	private boolean installed = false;

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void install(Context context) {
		// The flag stops a second install from reading this handler back as the default, which
		// would make uncaughtException forward each crash to itself.
		if (!installed) {
			installed = true;
			// 获取系统默认的UncaughtException处理器
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// 设置该CrashHandler为程序的默认处理器
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// writeCrashLog always returns false, once the log is written or after three seconds. So
		// whenever an earlier default handler exists it receives the exception, and the
		// sleep-and-kill branch runs only when none was installed.
		boolean deal = writeCrashLog(ex);
		if (!deal && defaultHandler != null) {// 如果自定义的没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (final InterruptedException e) {
				
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * 在新线程中把异常信息写入crash日志.
	 * It waits up to three seconds for the file, so a default handler that kills the process runs
	 * only after it is written.
	 * 
	 * @param e
	 * @return 始终返回false.
	 */
	private boolean writeCrashLog(final Throwable e) {
		if (e == null) {
			return false;
		}
		
		// These are read into final locals for the helper thread; the message may be null, hence
		// the check before writing it.
		final StackTraceElement[] arr = e.getStackTrace();
		final String report = e.getMessage();
		final CountDownLatch written = new CountDownLatch(1);
		
		new Thread() {
			@Override
			public void run() {
				// prepare gives the helper thread a message queue; the loop call at the end then
				// keeps the thread waiting on that queue instead of ending.
				Looper.prepare();
				saveReport(e);
				String timeStr = System.currentTimeMillis()+"";
				// The name comes from the millisecond clock, so two crashes in the same
				// millisecond share one file, which append mode then extends.
				String crashFileName = "crash-"+timeStr+".log";
				FileOutputStream fos = null;
				File file = new File(LogPaths.crashLogPath, crashFileName);
				File fileParent = file.getParentFile();
				if (!fileParent.isDirectory()) {
					fileParent.mkdirs();
				}
				
				try {
					fos = new FileOutputStream(file, true);
					if (report != null) {
						fos.write(report.getBytes());
					}
					if (arr != null) {
						for (int i = 0; i < arr.length; i++) {
							fos.write(arr[i].toString().getBytes());
						}
					}
					fos.flush();
					fos.close();
				} catch (Exception e) {
					
				}
				// This is counted down after the try, so the waiting thread is released even when
				// opening or writing the file threw.
				written.countDown();
				Looper.loop();
			}
		}.start();
		try {
			written.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException ie) {
		}
		
		return false;
	}

	/**
	 * Writes the exception's printStackTrace text, then each cause's text in chain order, to one
	 * fixed file name, replacing its earlier contents.
	 */
	private String saveReport(Throwable crash) {
		StringBuffer exceptionMessage = new StringBuffer();
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		crash.printStackTrace(printWriter);
		Throwable cause = crash.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = stringWriter.toString();
		exceptionMessage.append(result);
		String path = null;
		FileOutputStream trace = null;
		try {
			path = LogPaths.crashFileName;
			// The file is written only while external storage is mounted; otherwise nothing is
			// saved but the name is still returned, and null comes back only when writing threw.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(LogPaths.crashLogPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				trace = new FileOutputStream(LogPaths.crashLogPath + path);
				trace.write(exceptionMessage.toString().getBytes());
				trace.close();
			}
		} catch (Exception e) {
			path = null;
		}
		return path;
	}
	
	
}
