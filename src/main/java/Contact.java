import java.util.Vector;

/**
 * Roster entry for one jid, with a FIFO queue of pending string items and a status number. All
 * constructors except the no-argument one need a non-null jid.
 */
public class Contact {

    private Vector pendingItems = new Vector();

    private String jid;
    private String name;
    private boolean available;
    private String subscription;
    private int status = 0;

    public Contact() {
        jid = "";
        name = "";
        available = false;
        subscription = "none";
    }

    public Contact(String jid, String name) {
        // The jid is lowercased once here. Later calls assume lowercase, but setResource appends
        // the resource unchanged.
        this.jid = jid.toLowerCase();
        this.name = name;
        available = false;
        subscription = "none";
    }

    public Contact(String jid, String name, String subscr) {
        this.jid = jid.toLowerCase();
        // A roster item without a name is shown by the part before '@'.
        this.name = (name != null) ? name : getUsername();
        available = false;
        if (subscr != null) {
            subscription = new String(subscr);
        } else {
            subscription = "none";
        }
    }

    public Contact(String jid) {
        this.jid = jid.toLowerCase();
        // The name is the part before '@'. For a jid without '@' it is null.
        name = getUsername();
        available = false;
        subscription = "none";
    }

    public Contact(String jid, boolean available) {
        this.jid = jid.toLowerCase();
        name = getUsername();
        this.available = available;
        subscription = "none";
    }

    // Returns the domain name of the user
    public String getDomain() {
        // When there is no '@', indexOf gives -1, so start is 0. Examples: "ann@host/res" gives
        // "host", and "host" gives "host".
        int start = jid.indexOf('@') + 1;
        int end = jid.indexOf('/');
        if (end == -1) {
            end = jid.length();
        }
        return jid.substring(start, end);
    }

    // Returns the full jid of the user
    public String getJid() {
        return jid;
    }

    // Returns the jid without resource
    public String getBareJid() {
        int i = jid.indexOf('/');
        if (i == -1) {
            return jid.toLowerCase();
        }
        return jid.substring(0, i).toLowerCase();
    }

    // Returns a nickname if defined
    public String getName() {
        return name;
    }

    // returns the username if nickname is null
    public String getDisplayName() {
        if (name == null) {
            return getUsername();
        }
        return name.toString();
    }

    // Returns a resource name of the specified jid
    public static String getResource(String jid) {
        // Returns everything after the first '/', so "a@b/c/d" gives "c/d". Returns null when
        // there is no resource.
        int i = jid.indexOf('/');
        if (i == -1) {
            return null;
        }
        return jid.substring(i + 1);
    }

    // Returns the resource of this contact's jid
    public String getResource() {
        return getResource(jid);
    }

    // Returns a subscription information
    public String getSubscription() {
        return subscription;
    }

    // Detects the service type (JABBER, ICQ, AIM, Yahoo, MSN)
    public int getServiceType() {
        // Matches substrings of the domain, checked in order icq, yahoo, msn, aim, and the first
        // match wins. "icq.example.org" gives 1. Anything else gives 0.
        String domain = getDomain();
        if (domain.indexOf("icq.") != -1) {
            return 1;
        }
        if (domain.indexOf("yahoo.") != -1) {
            return 2;
        }
        if (domain.indexOf("msn.") != -1) {
            return 3;
        }
        if (domain.indexOf("aim.") != -1) {
            return 4;
        }
        // Plain domain without any extentions;
        //its a Jabber Server
        return 0;
    }

    // returns the username of the user
    public String getUsername() {
        int i = jid.indexOf('@');
        if (i == -1) {
            return null;
        }
        return jid.substring(0, i);
    }

    // Returns true if specified jid is server
    public boolean isServer() {
        if (jid.indexOf('@') == -1) {
            return true;
        }
        return false;
    }

    // Returns true if specified jid is server
    public static boolean isServerName(String jid) {
        if (jid.indexOf('@') == -1) {
            return true;
        }
        return false;
    }

    // Returns true if the contact is available
    public boolean isAvailable() {
        return available;
    }

    // marks the contact as available or not
    public void setAvailable(boolean x) {
        available = x;
    }

    public void setResource(String resource) {
        // Replaces any existing resource. A null resource yields "user@host/null" through string
        // concatenation.
        jid = getBareJid() + '/' + resource;
    }
    
    public void setName(String name) {
        // name must not be null.
        this.name = new String(name);
    }

    // sets the subscription value
    public void setSubscription(String sub) {
        subscription = new String(sub);
    }

    // adds a string type item
    public void addPendingItem(String item) {
        pendingItems.addElement(item);
    }

    // retrieves the first item and removes it
    public String pollPendingItem() {
        // Returns "" when the queue is empty, which cannot be told apart from a queued "".
        String item = "";
        if (pendingCount() > 0) {
            item = (String) pendingItems.elementAt(0);
            pendingItems.removeElementAt(0);
        }
        return item;
    }

    // returns the number of queued items
    public int pendingCount() {
        return pendingItems.size();
    }

    // sets the status and returns 0 if positive; otherwise returns the current status
    public int setStatus(int i) {
        // A value of 0 or less only reads the status. The status starts at 0.
        if (i > 0) {
            status = i;
            return 0;
        }
        return status;
    }

}
