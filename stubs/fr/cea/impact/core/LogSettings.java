/*
 * Stand-in for the log settings of the host program (Capture), which is not in this repository:
 * only the member that the BART protocol server calls, printing to the standard output.
 */
package fr.cea.impact.core;

public class LogSettings {

	public static void printLn(String message) {
		System.out.println(message);
	}
}
