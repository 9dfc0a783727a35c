/*
 * Thin static wrappers over Thread, Object monitors and sockets; the wait and wake methods take
 * the lock themselves, so callers need not hold it.
 */
package GalteDex;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Thread and address helpers of the socket classes: waits and wakes on a lock, remote addresses.
 */
class Notifier {
  static Thread currentThread() {
    return Thread.currentThread();
  }

  static Thread current() {
    return Thread.currentThread();
  }

  static void wake(Object lock) {
    // Wakes every waiter, not just one.
    wakeAll(lock);
  }

  static void wakeAll(Object lock) {
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  static void waitOn(Object lock, int millis) {
    synchronized (lock) {
      try {
        // Returns on a wake, the timeout or an interrupt, which is swallowed; 0 waits until woken.
        lock.wait(millis);
      } catch (InterruptedException e) {
      }
    }
  }

  static String remoteAddress(Socket s) {
    return s.getInetAddress().getHostAddress();
  }

  static int remotePort(Socket s) {
    return s.getPort();
  }

  static String resolveHost(String host, boolean ipv6) throws UnknownHostException {
    InetAddress[] all = InetAddress.getAllByName(host);
    for (int i = 0; i < all.length; i++) {
      // Returns the first address of the requested family, IPv6 or not.
      if ((all[i] instanceof Inet6Address) == ipv6) return all[i].getHostAddress();
    }
    throw new UnknownHostException(host);
  }
}
