/*
 * Prints a throwable's stack trace to standard error while the private enabled flag is true;
 * loading the class also records this class's declared method names.
 */
package com.lanrilin.ebook.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Logger {
	private static boolean enabled = true;
	private static String className = Logger.class.getName();
	private static ArrayList<String> methodNames = new ArrayList<String>();
	
	static{
		for (Method m : Logger.class.getDeclaredMethods()) {
			methodNames.add(m.getName());
		}
	}

	public static void logError(Throwable e) {
		if (enabled) {
			e.printStackTrace();
		}
	}

}
