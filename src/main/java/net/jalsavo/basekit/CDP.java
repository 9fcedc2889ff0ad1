/*
 * String constants for Chrome DevTools Protocol method and event names, grouped by domain. Each
 * name is the domain prefix joined to the member name, so Runtime.evaluate holds
 * "Runtime.evaluate". Both nested classes hold constants only and carry no state or behavior.
 */
package net.jalsavo.basekit;

class CDP {
    /**
     * Runtime domain: enabling it, evaluating script and inspecting objects and execution
     * contexts.
     */
    public static class Runtime {
        static final String prefix = "Runtime.";
        static final String enable = Runtime.prefix + "enable";
        static final String disable = Runtime.prefix + "disable";
        /**
         * This name and the next two are events the debuggee sends, not commands to send.
         */
        static final String executionContextCreated = Runtime.prefix + "executionContextCreated";
        static final String executionContextDestroyed = Runtime.prefix + "executionContextDestroyed";
        static final String executionContextsCleared = Runtime.prefix + "executionContextsCleared";
        /**
         * Tells a target that is waiting for a debugger to continue running.
         */
        static final String runIfWaitingForDebugger = Runtime.prefix + "runIfWaitingForDebugger";
        static final String evaluate = Runtime.prefix + "evaluate";
        static final String callFunctionOn = Runtime.prefix + "callFunctionOn";
        static final String getProperties = Runtime.prefix + "getProperties";
    }

    /**
     * Debugger domain: breakpoints, pausing, stepping and script notifications.
     */
    public static class Debugger {
        static final String prefix = "Debugger.";
        static final String enable = Debugger.prefix + "enable";
        static final String disable = Debugger.prefix + "disable";
        static final String setBreakpointByUrl = Debugger.prefix + "setBreakpointByUrl";
        static final String setAsyncCallStackDepth = Debugger.prefix + "setAsyncCallStackDepth";
        /**
         * Sets patterns for scripts the debugger should skip over when stepping.
         */
        static final String setBlackboxPatterns = Debugger.prefix + "setBlackboxPatterns";
        static final String getPossibleBreakpoints = Debugger.prefix + "getPossibleBreakpoints";
        static final String setPauseOnExceptions = Debugger.prefix + "setPauseOnExceptions";
        static final String removeBreakpoint = Debugger.prefix + "removeBreakpoint";
        static final String resume = Debugger.prefix + "resume";
        /**
         * paused and resumed, like scriptParsed below, are events that are received rather than
         * commands that are sent.
         */
        static final String paused = Debugger.prefix + "paused";
        static final String resumed = Debugger.prefix + "resumed";
        /**
         * Evaluates an expression in the scope of a paused call frame.
         */
        static final String evaluateOnCallFrame = Debugger.prefix + "evaluateOnCallFrame";
        static final String stepInto = Debugger.prefix + "stepInto";
        static final String stepOver = Debugger.prefix + "stepOver";
        static final String stepOut = Debugger.prefix + "stepOut";
        static final String scriptParsed = Debugger.prefix + "scriptParsed";
    }

}
