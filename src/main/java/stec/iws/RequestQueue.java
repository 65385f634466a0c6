/*
 * Passes accepted sockets from enqueue to threads blocked in dequeue, oldest first. Both methods
 * are synchronized on the queue. An interrupt makes dequeue return null only when
 * iws.shutdownRequested is set; otherwise it goes back to waiting.
 */
package stec.iws;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

final class RequestQueue                  // A queue of incoming requests
{
  private Vector pending;

  protected RequestQueue()
  {
    pending = new Vector();
  }

  protected RequestQueue(int size)
  {
    pending = new Vector(size);
  }

  protected final synchronized void enqueue(Socket s) throws IOException
  {
    pending.addElement(s);
    notifyAll();
  }

  protected final synchronized Socket dequeue()
  {
    while(pending.size() == 0)
    {
      try
      {
          wait();
      }
      catch(InterruptedException e)
      {
    	  if( iws.shutdownRequested == true ) return null;
      }
    }
    Socket s = (Socket)pending.elementAt(0);
    pending.removeElementAt(0);
    return s;
  }
}
