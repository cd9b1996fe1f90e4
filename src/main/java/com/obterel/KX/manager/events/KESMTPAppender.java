/*
 * Adds timed batch mailing to logback's SMTP appender: SMTPTimer calls flush every 30 minutes, and
 * flush mails whatever the cyclic buffer holds and then empties it. start() installs a
 * counter-based trigger evaluator before the base appender starts, and setFilterLevel keeps a
 * single threshold filter whose level can be changed. startTimer and stopTimer are separate from
 * start and stop, so the caller decides whether periodic flushing runs.
 */
package com.obterel.KX.manager.events;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.net.SMTPAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.helpers.CyclicBuffer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.jetty.util.log.Slf4jLog;
import org.slf4j.LoggerFactory;

public class KESMTPAppender extends SMTPAppender {
	private SMTPTimer _timer = new SMTPTimer();
	private ThresholdFilter _filter =null;
	private CounterBasedEvaluator _evaluator=null;
	
	// Periodically flushes the buffered log events by mail.
	final class SMTPTimer {
		private Timer _timer = new Timer("SMTPTimer", true);
		/**
		 * 30 * 60 * 1000 ms = 1,800,000 ms, so the first flush comes 30 minutes after enable and
		 * then every 30 minutes; the Timer thread is a daemon, so it does not keep the JVM alive.
		 */
		private static final long _period = 30 * 60 * 1000;
		private TimerTask _task;

		public void enable() {
			synchronized (this) {
				// A task is scheduled only while none exists, so repeated enable calls never stack
				// timers; disable nulls the task so a later enable can schedule a fresh one.
				if (_task == null) {
					_task = new TimerTask(){
						@Override
						public void run() {
							KESMTPAppender.this.flush();
						}};
					_timer.schedule(_task, _period, _period);
				}
			}
		}

		public void disable() {
			synchronized (this) {
				if (_task != null) {
					_task.cancel();
					_task = null;
				}
			}
		}		
	}

	public void startTimer() {
		_timer.enable();
	}

	public void stopTimer() {
		_timer.disable();
	}

	/**
	 * The filter is created and added only once; later calls stop it, change its level and restart
	 * it, so the appender never gets a second threshold filter.
	 */
	public void setFilterLevel(String level) {
		if (_filter == null) {
			_filter = new ThresholdFilter();
			_filter.setContext(this.getContext());
			_filter.setLevel(level);
			addFilter(_filter);
		}
		else {
			_filter.stop();
			_filter.setLevel(level);
		}
		_filter.start();
	}
	
	@Override
	public void start() {
		// The evaluator is built only once, with 100, and must be set before super.start(), which
		// needs an evaluator to start.
		if (_evaluator==null) {
			_evaluator = new CounterBasedEvaluator(100);
			_evaluator.setContext(this.getContext());
			_evaluator.start();
			this.setEvaluator(_evaluator);
		}
		super.start();
	}
	
	public CyclicBuffer<ILoggingEvent> getCyclicBuffer() {
		// Returns the buffer for the "default" key, creating it if needed; flush reads and clears
		// this same buffer.
		return this.cbTracker.getOrCreate("default", System.currentTimeMillis());
	}

	public void flush() {
		// Returns without doing anything when the base appender's own send checks fail, e.g. while
		// it is stopped.
		if(!checkEntryConditions())
			return;
		CyclicBuffer<ILoggingEvent> cb = getCyclicBuffer();
		int pendingMsgSize = cb.length();
		if (pendingMsgSize > 0) {
			Logger logger = (Logger) LoggerFactory
					.getLogger(SMTPTimer.class);
			String msg = String.format("%d Log(s) Flushed", pendingMsgSize);
			LoggingEvent le = new LoggingEvent(Slf4jLog.class.getName(),
					logger, Level.INFO, msg, null, null);

			// The snapshot is mailed and the live buffer emptied, so the same events are not sent
			// twice. Both under the appender's lock, which doAppend holds while it adds an event.
			CyclicBuffer<ILoggingEvent> cbClone;
			synchronized (this) {
				cbClone = new CyclicBuffer<ILoggingEvent>(cb);
				cb.clear();
			}
			this.sendBuffer(cbClone, le);
			// The evaluator's counter is reset after each mailed batch, so its count begins again
			// with the next buffered events.
			_evaluator.clearCounter();
		}
	}
	
	public int getBusyTaskCount() {
		// Counts the threads of the context's executor that are running tasks;
		// Logback.isTaskPending uses this count.
		ThreadPoolExecutor te = (ThreadPoolExecutor)context.getExecutorService();
		return te.getActiveCount();
	}
}
