package GalteDex;

/**
 * A session's monitor; the session only holds one.
 */
class Monitor {
}
