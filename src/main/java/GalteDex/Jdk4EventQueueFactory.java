package GalteDex;

/**
 * The event queue factory SessionRecorder picks for a JDK of generation 4.
 */
class Jdk4EventQueueFactory extends EventQueueFactory {
}
