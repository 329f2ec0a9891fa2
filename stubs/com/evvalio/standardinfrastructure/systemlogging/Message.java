// Stand-in for the maker's system logging (not available): trace, event, error, alarm and progress messages, written to the log4j logger "SDS".
package com.evvalio.standardinfrastructure.systemlogging;

import org.apache.log4j.Logger;

public class Message {

	private static final Logger log = Logger.getLogger("SDS");

	private Message() {
	}

	public static void trace(String text) {
		log.debug(text);
	}

	public static void event(String text) {
		log.info(text);
	}

	public static void error(String text) {
		log.error(text);
	}

	public static void error(String text, Throwable t) {
		log.error(text, t);
	}

	public static void alarm(String text) {
		log.error("ALARM: " + text);
	}

	public static void alarm(String text, Throwable t) {
		log.error("ALARM: " + text, t);
	}

	public static void progressMessage(String text) {
		log.info(text);
	}
}
