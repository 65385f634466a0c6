package stec.iws;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This socket handler creates plain (unencrypted) sockets for HTTP.
 */
public final class PlainSocketHandler extends SocketHandler {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  /**
   * Get a ServerSocket for the given port. A backlog of -1 means the default one, and binding to
   * an interface then uses 50.
   */
  public final ServerSocket getServerSocket(int port, int backlog, String interfaceAddress) throws Exception {
    if (interfaceAddress == null) {
      if (backlog == -1) {
        return(new ServerSocket(port));
      }
      return(new ServerSocket(port, backlog));
    }
    if (backlog == -1) {
      backlog = Constants.DEFAULT_BACKLOG;
    }
    return(new ServerSocket(port, backlog, InetAddress.getByName(interfaceAddress)));
  }

  /**
   * Get a socket for the given host and port
   */
  public final Socket getSocket(String host, int port) throws Exception {
    return(new Socket(host, port));
  }
}
