package com.teltavo.utils.license;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;

import org.apache.log4j.Logger;

public final class Hosts {

  private static final Logger LOG = Logger.getLogger(Hosts.class);

  private Hosts() {
    super();
  }

  /**
   * Try to make a socket connection to any the servers and port listed in the hostNames parameter.
   *
   * @param hostNames
   * @return true if a connection was made to one of the servers.
   */
  public static boolean isAnyHostReachable(final Multimap<String, Integer> hostNames) {
    // Stops at the first host and port that accepts a connection. An empty map returns false.
    // Hosts are tried in the multimap's key order.
    for (String hostName : hostNames.keySet()) {
      Collection<Integer> ports = hostNames.get(hostName);
      for (Integer portNumber : ports) {
        if (isHostReachable(hostName, portNumber)) {
          LOG.debug(String.format("Server reachable on %s:%s", hostName, portNumber));
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Attempt to open a socket to the given host and port.
   * 
   * @param hostName
   * @param port
   */
  public static boolean isHostReachable(final String hostName, final Integer port) {
    // Stays null unless the connection succeeds, so finally closes only a socket that was actually
    // opened.
    Socket socket = null;
    try {
      // The constructor connects right away, so reaching the return means the host answered. The
      // socket is only a probe and is closed in finally, even on the true path.
      socket = new Socket(hostName, port);
      return true;
    } catch (IOException e) {
      String message =
          String.format("Trying to reach server %s on port %s failed with: %s", hostName, port, e.getMessage());
      LOG.debug(message);
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          LOG.debug(String.format("Unexpected exception when closing socket for host %s and port %s", hostName, port), e);
        }
      }
    }
    // Reached only when the connect threw an IOException.
    String message = String.format("Server %s:%s is not reachable.", hostName, port);
    LOG.debug(message);
    return false;
  }

}
