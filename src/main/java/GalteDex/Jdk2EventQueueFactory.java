package GalteDex;

/**
 * The event queue factory SessionRecorder picks for a JDK of generation 2.
 */
class Jdk2EventQueueFactory extends EventQueueFactory {
}
