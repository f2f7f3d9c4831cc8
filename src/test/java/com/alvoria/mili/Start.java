package com.alvoria.mili;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric (its host here) against the replacement server on
 * 127.0.0.1, from the launcher through the splash and the guide to the home and its tabs, and
 * writes a picture of each screen to target/screens/. Run with: mvn -q test-compile exec:java
 */
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartTour.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.out.println(result.wasSuccessful() ? "screens written to target/screens/" : "the start failed");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
