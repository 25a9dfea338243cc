package xyz.lanlevio.gateway.core.atomic.statemachine;

/**
 * Identifies who is triggering a state transition.
 */
public enum TransitionActor {
    /**
     * Transition initiated by user action.
     */
    USER,

    /**
     * Transition initiated by system logic.
     */
    SYSTEM,

    /**
     * Transition initiated by a scheduled job.
     */
    SCHEDULER
}
