/*
 * Switches the root logger's e-mail and syslog output on and off at runtime. One KESMTPAppender is
 * kept statically and reused across enable and disable cycles, while the syslog appender is looked
 * up by name on each enable. Both enable methods stop the appender, set the threshold and
 * connection settings, and start it again, so they can be called repeatedly to change the
 * configuration.
 */
package com.obterel.KX.manager.events;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.net.SyslogAppender;

import org.slf4j.LoggerFactory;

public class Logback {
	/**
	 * Appenders are attached to the root logger, so they receive events from every logger that
	 * passes their filter.
	 */
	private static final Logger logback_logger = (Logger) LoggerFactory
			.getLogger(Logger.ROOT_LOGGER_NAME);
	private static final LoggerContext loggerContext = (LoggerContext) LoggerFactory
			.getILoggerFactory();
	private static KESMTPAppender smtp;
	public static final String EMAIL_APPENDER_NAME = "EMAIL";
	public static final String SYSLOG_APPENDER_NAME = "SYSLOG";

	public static void flush() {
		if (smtp != null)
			smtp.flush();
	}

	public static void enableSMTP(String level, String host, int port,
			String from, String to, String username, String password) {
		// The first call builds the appender and attaches it. Later calls stop it and reattach it
		// if the registration is missing or points elsewhere, e.g. after disableSMTP. Every call
		// starts the timer that disableSMTP stops.
		if (smtp == null) {
			smtp = new KESMTPAppender();
			smtp.setName(EMAIL_APPENDER_NAME);
			smtp.setContext(loggerContext);
			// Each mail subject shows the level and message of the event that triggered the send.
			smtp.setSubject("%-5level - %m");

			PatternLayout layout = new PatternLayout();
			layout.setPattern("%d{yyyy.MM.dd HH:mm:ss} %-5level - %message%n");
			layout.setContext(loggerContext);
			layout.start();
			smtp.setLayout(layout);

			logback_logger.addAppender(smtp);
		} else {
			smtp.stop();
			KESMTPAppender registered = (KESMTPAppender) logback_logger
					.getAppender(EMAIL_APPENDER_NAME);
			if (registered != smtp) {
				if (registered != null) {
					logback_logger.detachAppender(EMAIL_APPENDER_NAME);
				}
				logback_logger.addAppender(smtp);
			}
		}

		smtp.setFilterLevel(level);
		smtp.setSMTPHost(host);
		smtp.setSmtpPort(port);
		smtp.setFrom(from);
		// The recipient list is cleared before it is rebuilt, so repeated calls replace recipients
		// instead of adding to them; "a;b" gives two recipients.
		smtp.getToList().clear();
		String[] toArr = to.split(";");
		for (String s : toArr) {
			smtp.addTo(s);
		}

		// Empty or null credentials are stored as null, so the appender does not log in to the
		// server.
		if (username != null && !username.isEmpty())
			smtp.setUsername(username);
		else
			smtp.setUsername(null);

		if (password != null && !password.isEmpty())
			smtp.setPassword(password);
		else
			smtp.setPassword(null);
		// The appender starts only after every setting is in place, and the timer starts after it
		// so the first timed flush finds a started appender.
		smtp.start();
		smtp.startTimer();
	}

	/**
	 * Buffered events are mailed before the timer and appender stop. The name is detached even
	 * when no appender was ever built, and smtp is kept so a later enableSMTP can reuse it.
	 */
	public static void disableSMTP() {
		if (smtp != null) {
			smtp.flush();
			smtp.stopTimer();
			smtp.stop();
		}
		logback_logger.detachAppender(EMAIL_APPENDER_NAME);
	}

	/**
	 * True only while an appender exists and its context executor has an active task.
	 */
	public static boolean isTaskPending() {
		return (smtp != null && smtp.getBusyTaskCount() > 0);
	}

	public static void enableSyslog(String level, String host, int port) {
		SyslogAppender syslog = (SyslogAppender) logback_logger
				.getAppender(SYSLOG_APPENDER_NAME);
		if (syslog == null) {
			syslog = new SyslogAppender();
			syslog.setFacility("USER");
			syslog.setSuffixPattern("%logger{0} - %msg");
			syslog.setName(SYSLOG_APPENDER_NAME);
			syslog.setContext(loggerContext);
			logback_logger.addAppender(syslog);
		} else {
			if (syslog.isStarted())
				syslog.stop();
			// Old filters are removed, so each call leaves exactly one threshold filter, the new
			// one added below.
			syslog.clearAllFilters();
		}

		ThresholdFilter filter = new ThresholdFilter();
		filter.setContext(loggerContext);
		filter.setLevel(level);
		filter.start();
		syslog.addFilter(filter);

		syslog.setPort(port);
		syslog.setSyslogHost(host);
		syslog.start();
	}

	/**
	 * Only removes the appender from the root logger; the next enableSyslog finds no registration
	 * and builds a new one.
	 */
	public static void disableSyslog() {
		logback_logger.detachAppender(SYSLOG_APPENDER_NAME);
	}
}
