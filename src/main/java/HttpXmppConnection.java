import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Polls an HTTP gateway and carries XMPP data. Outgoing text is queued, sent as POST bodies
 * prefixed with a session ID, and responses are parsed into packets on this same thread.
 */
public class HttpXmppConnection extends Thread implements XmlHandler {
        
  private EventDispatcher dispatcher;
  private Packet stanza;
  
  private String url;
  
  public boolean running = true;
  private int pollInterval = 10000;
  /**
   * Poll interval adapts between 10 s and 30 s. Each step is a tenth of the current value.
   */
  private final int minPollInterval = 10000;
  private final int maxPollInterval = 30000;
  
  private Vector outbox;        // fronta vystupnych dat
  long lastActivity;            // cas v milisecondach z poslednej aktivity
  private String pendingOutput; // buffer dat pre poslanie serveru
  
  private String sessionCookie = null;
  private String hostName;
  
  private XmlReader parser;      // parsuje prichadzajuce data a posiela ich ako eventy
  private HttpConnection connection; //pripojenie
  private boolean sendContentLength;
  private int protocolType;

  // inicializuje spojenie a vystupne buffre
  public HttpXmppConnection(String hostname, String url, boolean sendContentLength, int protocolType) throws IOException {
    this.sendContentLength = sendContentLength;
    this.hostName = hostname;
    this.url = url;
    this.protocolType = protocolType;
    // inicializuje buffer
    pendingOutput = "";
    
    parser = new XmlReader(this);
    dispatcher = new EventDispatcher();
    
    outbox = new Vector();
    // a first request that fails is retried like a later one
    lastActivity = System.currentTimeMillis();
  }
  
  //posle POST data spolu so session ID.
  private synchronized boolean postData(byte[] data) { 
    OutputStream os = null;
    InputStream is = null;
    ByteArrayOutputStream baos = null;
    
    try {
      int responseCode;
      if (this.connection != null){
	try {
	  this.connection.close();
	}
        catch (Exception e) {}
	
	this.connection = null;
      }
      baos = new ByteArrayOutputStream();
      // Every POST opens a fresh connection. Any connection left over from an earlier failed call
      // is closed first.
      this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE,true);
      // Set the request method and headers
      this.connection.setRequestMethod(HttpConnection.POST);
      this.connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      this.connection.setRequestProperty("Accept", "text/plain");
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      if (sendContentLength == true) {
	// nastav content-length header
	int len=0, sessidLen=0;
	if (data != null) len = data.length;
	if (sessionCookie == null) {
	  sessidLen = 0;
	  // Before a session exists, these lengths equal the byte lengths of the per-protocol prefixes
	  // written below. For example "mobile," is 7 bytes. Change them together with those prefixes.
	  if (protocolType == 0) sessidLen = 7;
	  if (protocolType == 1) sessidLen = 21;
	  if (protocolType == 2) sessidLen = 2;
	  
	  // With a cookie, the body is cookie + ',' + data, which accounts for the extra 1.
	  this.connection.setRequestProperty("content-length", new Integer(len + sessidLen).toString());
	}
	else this.connection.setRequestProperty("content-length", new Integer(len + 1 + sessionCookie.length()).toString());
      }
      // Poslanie dat vratane cookie
      
      os = this.connection.openOutputStream();
      
      if (sessionCookie == null) {
	if (protocolType == 0) os.write("mobile,".getBytes());
	if (protocolType == 1) os.write("0,im.gateway.example,".getBytes());
	if (protocolType == 2) os.write("0,".getBytes());
      }
      else {
	// posiela sessionCookie
	os.write(sessionCookie.getBytes());
	// posiela ciarku
	os.write((byte)',');
      }
      
      // posiela data
      if (data != null) os.write(data);
      os.flush();
      
      //cita odpoved //
      int length = (int)this.connection.getLength();
      
      if (protocolType == 2) {
	
	//z hlavicky odpovede ziskaj cookie
	String setCookie = this.connection.getHeaderField("Set-Cookie");
	
	if (setCookie != null) {
	  
	  // Protocol 2 reads the session from an "ID=" Set-Cookie header, cut at the first ';'. If the
	  // header lacks "ID=" and no session exists yet, sessionCookie stays null.
	  if ((setCookie.substring(0,3)).equals("ID=")) sessionCookie = setCookie.substring(3); 
	  
	  int cutOff = (sessionCookie == null) ? -1 : sessionCookie.indexOf(';');
	  
	  if (cutOff > 0) sessionCookie = sessionCookie.substring(0,cutOff);
	  
	}
      }
      
      
      //Skontroluj HTTP status code na potvrdenie
      responseCode = this.connection.getResponseCode();
      // A non-OK status leaves the buffered output unsent, so it is retried on the next loop. The
      // session ends only after 150 s with no successful poll.
      if (responseCode != HttpConnection.HTTP_OK) {
	
	// Cleanup
	if (os != null) os.close();
	
	if (this.connection != null) this.connection.close();
	
	// ak chyba prilis dlhy cas, ukonci program
	if ( (System.currentTimeMillis() - lastActivity) >=  150000 ) {
	  
	  Colibry.display.setCurrent(new Alert("Error", "Connection failed!\nHTTP(WAP)Error: " + Integer.toString(responseCode) + "\nRestart please.",null, AlertType.ERROR));
	  disconnect();
	  Colibry.roster.updateTitle("Error Con");
	}
        return false;
      }
      
      
      is = this.connection.openInputStream();
      
      //uzavri vystupny stream
      
      if (os != null) os.close();
      
      
      // citaj vstup zo streamu
      if (length > 0) {
	int bytesRead=0, totalBytes=0;
	// Reads exactly the announced length in chunks of at most 1 KB, and stops early if the stream
	// ends.
	byte[] tempData = new byte[Math.min(length, 1024)];
	
	while (totalBytes < length){
	  bytesRead = is.read(tempData, 0, Math.min(tempData.length, length - totalBytes));
	  if (bytesRead == -1) break;
	  
	  baos.write(tempData, 0, bytesRead);
	  totalBytes += bytesRead;
	}
      }
      
      else {
	// Ak nie je znama dlzka, cita sa az do konca streamu
	if (protocolType != 0) {
	  
	int nextByte = 0;
	length = 0;
	while (nextByte != -1) {
	  nextByte = is.read();
	  if (nextByte != -1) {
	    baos.write((char)nextByte);
	    length++;
	  }
	}
	}
      }
      
      // cleanup
      if (is != null) is.close();
      
      if (this.connection != null) this.connection.close();
      
      // spracuj prijate data
      if (length > 0) {
	ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    
    
    // Non-cookie protocols send the session ID as a leading "[id]". Without one, the stream is
    // reset so the XML parses from byte 0.
    if (protocolType != 2) { 
    
    //extrahuj session ID uzavrete v hranatych zatvorkach
    if (bais.available() > 0) {
      if ( ((char)bais.read()) == '[') {
	sessionCookie = "";
	int ch;
	while ( ((ch = bais.read()) != -1) && ((char)ch != ']') ) sessionCookie = sessionCookie + (char)ch;
      }
      else bais.reset();
    }
    }
    
        //Informuj pouzivatela, ak session ID konci na ":0"
    if (sessionCookie != null && sessionCookie.endsWith(":0")) {
      Colibry.display.setCurrent(new Alert("Error", "Connection failed!\nPolling: " + sessionCookie + "\nRestart please.",null, AlertType.ERROR));
      disconnect();
      Colibry.roster.updateTitle("Error Con");
      return false;
    }
    
	// analyzuj obsah HTTP tela
	parser.parse(bais);
	
	// cleanup
	if (bais != null) {
	  
	  bais.close();
	}
      }
      
      
      
      // dynamicky interval pre polling dat: zvys interval, ak nie su data, zniz ho, ak su
      int size = pollInterval/10;
      
      // More than 2 bytes of response counts as activity and speeds up polling. Otherwise polling
      // slows down. For example, 20000 becomes 18000 after data, or 22000 when idle.
      if (length > 2) pollInterval-=size; 
      else pollInterval+=size;
      
      if (pollInterval > maxPollInterval) pollInterval = maxPollInterval;
      if (pollInterval < minPollInterval) pollInterval = minPollInterval;
      
      // zapis aktualny cas z posledneho pollu 
      
      lastActivity = System.currentTimeMillis();
      return true;
      
    }
    
    // catch excptions
    catch (Exception e) {
      
      // ak od poslednej aktivity ubehlo prilis vela casu
      if ( (System.currentTimeMillis() - lastActivity) >= 250000) {
	Colibry.display.setCurrent(new Alert("Error", "Connection failed!" + "\nUdefined Error\n" + "Restart please.", null, AlertType.ERROR));
	
	disconnect();
	Colibry.roster.updateTitle("Error Con");
	
      }
      
      //cleanup
      try {
	
	if (is != null) is.close();
	if (os != null) os.close();
	if (this.connection != null) this.connection.close(); this.connection = null;
      }
      
      catch(Exception _e) {};
      
      return false;
    }
  }
  
  
  // bezi ak sa spusti thread
  public void run() {
    try {
      while (running) {
        // presun data z outboxu do buffra
        while (!outbox.isEmpty()) {
          String s = (String)outbox.firstElement();
          
          if (!s.equals("")) {
            try {
		  // Ak je v outboxe data, pridaj je k buffru.
                  pendingOutput += s;
            } 
            catch (Exception e) {}
          } 
          outbox.removeElementAt(0);
        }
        
        // posli buffer na HTTP server
        if (pendingOutput.length() > 0) {
	  // if successfull, then empty buffer
          try {
            // The buffer is cleared only after a successful post. Text queued in the meantime
            // stays in the outbox until the next pass.
            if (postData(pendingOutput.getBytes())) pendingOutput = "";
          } catch (Exception e) {}
       }
        
        // ak je cas, posli prazdny poll
        long timeSinceLastPoll = System.currentTimeMillis() - lastActivity;
	// if its time to poll then poll
        if (timeSinceLastPoll >= pollInterval) queueText(" ");
        
        // uvolni procesor
        yield();
      }
      // null znamena riadne ukoncenie
      dispatcher.reportError(null);
    }
    // signalizuj chybu
    catch (Exception e) {
      dispatcher.reportError(e);
    }
  }
  
  
  // posle ukoncenie streamu
  public void sendStreamClose() {
    try {
      queueText("</stream:stream>");
    } catch (IOException e) {}
  }


  // ukonci spojenie
  public void disconnect() {
    // The listener is cleared before halt, so a disconnect triggered by the stream itself never
    // reports onDisconnected.
    dispatcher.setListener(null);
    running = false;
    dispatcher.halt();
    Colibry.roster.updateTitle("Offline");
  }


  // zarad data do outboxu
  public void queueText(String text) throws IOException {
    outbox.addElement(new String(text));
  }


  // dostan text z objektu Packet a posle ho serveru
  public void sendStanza(Packet p) throws IOException {
    queueText(p.toString());
  }


  public void setListener(ConnectionListener l) {
    dispatcher.setListener(l);
  }


  /////////////////////////////////////////////////////////////////////////
  // callbacks
  ////////////////////////////////////////////////////////////////////////


  // Called at the beginning of each element.
  // @param name name of the element.
  public void startElement(String name, Hashtable attributes) {
    // Builds the packet tree. Each new element's parent is the current stanza, and the opening
    // stream:stream tag creates no packet.
    if (name.equals("stream:stream")) dispatcher.notifyLogin();
    else if (name.equals("message")) stanza = new MessagePacket(stanza, attributes);
    else if (name.equals("iq")) stanza = new IqPacket(stanza, attributes);
    else if (name.equals("presence")) stanza = new Presence(stanza, attributes);
    else stanza = new Packet(name, stanza, attributes);
  }


  public void addText(String text) {
    if (stanza != null) {
      stanza.appendText(text);
    }
  }


  // Called at the end of each element.
  // @param name name of the element.
  public void endElement(String name) {
    if (name.equals("stream:stream")) disconnect();
    
    if (stanza == null) return;
    Packet parent = stanza.getParent();
    // A top-level element is handed to the dispatcher when it closes. Nested elements are attached
    // to their parent instead.
    if (parent == null) dispatcher.enqueue(stanza);
    else parent.addChild(stanza);
    stanza = parent;
  }


  public boolean isRunning() { return running; }
}
