/*
 * Unchecked exception that CrashReportDialog throws, carrying the call stack, when the auto-test
 * switch in AutoTestUtil is on.
 */
package com.cybelix.game.android.crashreporter;

/**
 * 测试使用的异常类，为了不影响崩溃上报逻辑，遇到需要抛出异常报错的地方改为使用该异常类
 *
 */
public class AutoTestException extends RuntimeException{
	
	private static final long serialVersionUID = 5162710183319870212L;

	public AutoTestException() {
		super();
	}

	/**
	 * @param detailMessage 异常信息
	 */
	public AutoTestException(String detailMessage) {
		super(detailMessage);
	}

}
