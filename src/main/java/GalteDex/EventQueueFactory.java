package GalteDex;

/**
 * The event queue kind of a session, chosen once by the JDK version.
 */
class EventQueueFactory {
}
