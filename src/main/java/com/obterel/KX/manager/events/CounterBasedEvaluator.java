/*
 * Logback evaluator that fires at once for ERROR and above, and otherwise once every LIMIT
 * lower-level events. For example, with a limit of 100 the 100th, 200th and later multiples return
 * true.
 */
package com.obterel.KX.manager.events;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

public class CounterBasedEvaluator extends EventEvaluatorBase<ILoggingEvent> {

    int LIMIT = 100;
    int counter = 0;

    CounterBasedEvaluator(int lmt) {
        this.LIMIT = lmt;
    }

    public void clearCounter() {
        counter = 0;
    }

    @Override
    public boolean evaluate(ILoggingEvent event) throws NullPointerException, EvaluationException {
        // Error-level events return before the counter moves, so they never shift the counting of
        // lower levels.
        if (event.getLevel().levelInt >= Level.ERROR_INT) { // error and up
            return true;
        }

        counter++;
        // Resetting to zero starts the next run of LIMIT events.
        if (counter == LIMIT) {
            counter = 0;
            return true;
        } else {
            return false;
        }

    }
}
