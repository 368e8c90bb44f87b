// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.TestConsoleProperties;

/** Turns what a process reports into test events for the processor; this base reports nothing. */
public class OutputToGeneralTestEventsConverter {
    private final String testFrameworkName;
    private final TestConsoleProperties consoleProperties;
    private volatile GeneralTestEventsProcessor processor;

    public OutputToGeneralTestEventsConverter(String testFrameworkName, TestConsoleProperties consoleProperties) {
        this.testFrameworkName = testFrameworkName;
        this.consoleProperties = consoleProperties;
    }

    /** Null once testing has finished. */
    public GeneralTestEventsProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(GeneralTestEventsProcessor processor) {
        this.processor = processor;
    }

    /** Called on a pooled thread when the process starts; may block until testing is done. */
    public void onStartTesting() {
    }

    /** Called when the process terminates; releases the processor. */
    public void finishTesting() {
        processor = null;
    }
}
