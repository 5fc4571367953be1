import java.util.Vector;

/**
 * Thread that delivers parsed packets to one listener in arrival order. It starts itself from the
 * constructor.
 */
public class EventDispatcher extends Thread {
  // definuje callback eventy
  private ConnectionListener listener = null;
  
  // Buffer eventov
  private Vector queue = new Vector();
  
  // thread je v active stav
  private boolean running;
  
  
  //konstruktor
  public EventDispatcher() {
    // The thread starts before any listener is set. Packets that arrive before setListener is
    // called are dequeued and dropped.
    start();
  }
  
  
  //pridaj listenera pre created eventy, moze ist len jeden
  public void setListener(ConnectionListener l) {
        listener = l;
  }
  
  
  // zarad event do queue
  public void enqueue(Packet p) {
    // Vector is synchronized, so the network thread can enqueue while this thread dequeues.
    queue.addElement(p);
  }
  
  // vytvorenie private threadu
  // smycka: vikona cinnosti okolo queue objektov
  // sleeps - ak je queue prazdne, inac vytiahne prvy element a posle na pouzivatela.
  public void run() {
    running = true;
    
    while (running) {
      // Polls every 100 ms. This inner wait ignores running, so after halt() the thread only exits
      // once another packet arrives.
      while (queue.size() == 0) {
        try {
                Thread.sleep(100);
        } catch (InterruptedException e) {
        }
      }
      Packet p = (Packet) queue.elementAt(0);
      queue.removeElementAt(0);
      if (listener != null) {
        listener.handlePacket(p);
      }
    }
  }
  
  
  // zastav spracovavanie eventov
  // ( thread sa zastavi az po prijati dalsieho eventu )
  public void halt() {
    running = false;
  }
  
  
  // zastav spracovanie a oznam chybu listeneru (ak existuje)
  public void reportError(Exception e) {
      halt();
      if (listener != null) listener.onDisconnected(e);
  }

// zavola login listenera (ak existuje)
public void notifyLogin() {
      // It fires when a stream:stream start element is seen.
      if (listener != null) listener.login();
  }
}
