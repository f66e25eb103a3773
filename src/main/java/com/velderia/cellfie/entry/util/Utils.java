package com.velderia.cellfie.entry.util;

/**
 * 공통 유틸
 */
public class Utils {
	/**
	 * 현재 스레드를 ms 밀리초 동안 멈춘다. 인터럽트되면 인터럽트 상태를 되살리고 돌아간다.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
