package GalteDex;

/**
 * The event queue factory SessionRecorder picks for a JDK of generation 1.
 */
class Jdk1EventQueueFactory extends EventQueueFactory {
}
