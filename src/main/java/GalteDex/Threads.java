package GalteDex;

/**
 * Notifier under the name ProxySocket uses.
 */
class Threads extends Notifier {
}
