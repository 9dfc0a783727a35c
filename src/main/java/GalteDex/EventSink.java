package GalteDex;

/**
 * A DataEmitter that can be reset before a connection.
 */
interface EventSink extends DataEmitter {
  void reset();
}
