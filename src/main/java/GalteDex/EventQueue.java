/*
 * Defers calls to the owning ProxySocket's event methods: each post method wraps its arguments in
 * a Runnable that calls the matching owner method, and drain runs them on the caller's thread in
 * posting order.
 */
package GalteDex;

import java.util.Vector;

/**
 * Events of a ProxySocket raised off its master thread, kept until drain() replays them on it.
 */
class EventQueue {
  private final ProxySocket owner;
  private final Vector events = new Vector();

  EventQueue(ProxySocket owner) { this.owner = owner; }

  void drain() {
    while (true) {
      Runnable r;
      synchronized (events) {
        // The lock covers only taking the next event, so callbacks run unlocked and any events
        // they post are run by this same loop.
        if (events.isEmpty()) return;
        r = (Runnable) events.remove(0);
      }
      r.run();
    }
  }

  boolean isIdle() { return events.isEmpty(); }

  /**
   * addElement locks the same Vector monitor as drain's block, so a post never lands in the middle
   * of a removal.
   */
  private void post(Runnable r) { events.addElement(r); }

  void postMessage(String m) { post(new Runnable() { public void run() { owner.fireMessage(m); } }); }
  void postData(byte[] d, String a, String b, String c, boolean[] r) { post(new Runnable() { public void run() { owner.dispatchData(d, a, b, c, r); } }); }
  void postHandshake(ConnectionException e) { post(new Runnable() { public void run() { owner.onSslHandshake(e); } }); }
  void postSslResult(ConnectionException e, Object c, Object s) { post(new Runnable() { public void run() { owner.onSslComplete(e, c, s); } }); }
  void postStatus(String m, ConnectionException e) { post(new Runnable() { public void run() { owner.fireStatusWithError(m, e); } }); }
  void postConnected(ConnectionException e) { post(new Runnable() { public void run() { owner.onConnected(e); } }); }
  void postDisconnected(ConnectionException e) { post(new Runnable() { public void run() { owner.onClosed(e); } }); }
}
