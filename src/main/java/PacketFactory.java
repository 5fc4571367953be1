/*
 * Builds outgoing stanzas as Packet trees and extracts data from incoming ones. The create methods
 * return presence or iq nodes whose text form comes later from Packet.toString; the iq requests
 * use fixed id strings. The parse and extract methods scan a packet's children for the first
 * matching tag, then read that child's attributes, text or children. They return an empty string
 * or null when the expected element is missing.
 */
import java.util.Hashtable;
import java.util.Vector;

public class PacketFactory {

    /**
     * Mode 0 sends no show child; modes 1, 2 and 3 send away, xa and dnd; mode 4 sends an empty
     * show plus type invisible. Any other mode still adds an empty show, because only mode 0 skips
     * it. Every result carries priority 99.
     */
    public Presence createPresence(int mode) {
        Presence p = new Presence();
        Packet e = new Packet("show", null, null);
        switch (mode) {
            case 0:

                break;
            case 1:
                e.appendText("away");
                break;
            case 2:
                e.appendText("xa");
                break;
           case 3:
               e.appendText("dnd");
                break;
           case 4:
               e.appendText("");
               p.setAttribute("type", "invisible");
               break;
        }
        if (mode != 0) {
            p.addChild(e);
        }
        Packet e2 = new Packet("priority", null, null);
        e2.appendText("99");
        p.addChild(e2);

        return p;
    }

    /**
     * Concatenates the first error child's type, code and text with no separators; type cancel,
     * code 404 and empty text give cancel404.
     */
    public String extractError(Packet resp) {
        String str = "";
        int i = 0, size;
        Vector child = resp.getChildren();
        if (child == null) {
            return "";
        }
        size = child.size();
        // children is only created by addChild, so a non-null vector has at least one element. The
        // loop stops with i one past the first error child, or runs off the end with i equal to
        // size. Either way i - 1 is the last child examined, and the tag check below separates the
        // cases: [x, error] gives index 1 error, and [x, y] gives index 1 y, returning "".
        do {
            Packet e = (Packet) child.elementAt(i);
            i++;
            if (e.getTagName().equals("error")) {
                break;
            }
        } while (i < size);
        Packet e = (Packet) child.elementAt(i - 1);
        if (!e.getTagName().equals("error")) {
            return "";
        }
        String text = e.getText();
        String info = e.getAttribute("type");
        String code = e.getAttribute("code");
        if (info != null) {
            str = info;
        }
        if (code != null) {
            str += code;
        }
        // getText never returns null, so this branch always runs and appends "" when the element
        // has no text.
        if (text != null) {
            str += text;
        }
        return str;
    }

    /**
     * Uses the first child tagged vcard and returns null when it is missing, has no children, or
     * any exception occurs. The table holds JID from the from attribute, Nick when a nickname
     * child exists, and other. A missing from attribute makes the put throw, which the catch turns
     * into null.
     */
    public Hashtable parseVCard(IqPacket p) throws Exception {
        try {
            int i = 0, size;
            Hashtable items = new Hashtable();
            StringBuffer other = new StringBuffer("");
            Vector child = p.getChildren();
            if (child == null) {
                return null;
            }
            String jid = p.getAttribute("from");
            size = child.size();
            do {
                Packet e = (Packet) child.elementAt(i);
                i++;
                if (e.getTagName().equals("vcard")) {
                    break;
                }
            } while (i < size);
            Packet e = (Packet) child.elementAt(i - 1);
            if (!e.getTagName().equals("vcard")) {
                return null;
            }
            Vector child2 = e.getChildren();
            if (child2 == null) {
                return null;
            }
            int size2 = child2.size();
            items.put("JID", jid);
            for (int j = 0; j < size2; j++) {
                e = (Packet) child2.elementAt(j);
                if (e.getTagName().equals("fn")) {
                    // other collects labelled lines in child order; children fn X and desc Y give
                    // "Name: X\nDesc: Y\n".
                    other.append("Name: ");
                    other.append(e.getText());
                    other.append('\n');
                } else if (e.getTagName().equals("nickname")){
                    // An empty nickname still stores Nick, as an empty string.
                    if(e.getText().length()>0)
                        items.put("Nick", new String(e.getText()));
                    else
                        items.put("Nick", new String(""));
                } else if (e.getTagName().equals("bday")) {
                    other.append("BDay: ");
                    other.append(e.getText());
                    other.append('\n');
                } else if (e.getTagName().equals("adr")) {
                    // Inside adr, only locality and country or ctry are read. e is reused here,
                    // but the outer loop reloads it from child2 by j, so the scan is unaffected.
                    Vector child3=e.getChildren();
                    int size3=(child3 == null) ? 0 : child3.size();
                    for(int l=0; l<size3; l++){
                        e=(Packet) child3.elementAt(l);
                        if(e.getTagName().equals("locality")){
                            other.append("City: ");
                            other.append(e.getText());
                            other.append('\n');
                        } else if(e.getTagName().equals("country") || e.getTagName().equals("ctry")){
                            other.append("Country: ");
                            other.append(e.getText());
                            other.append('\n');
                        }
                    }
                    
                }else if (e.getTagName().equals("desc")) {
                    other.append("Desc: ");
                    other.append(e.getText());
                    other.append('\n');
                }
                System.gc();
            }
            items.put("other", other.toString());
            return items;
        } catch (Exception e) {
            System.out.println("Blin");
            return null;
        }
    }

    /**
     * Builds one Contact per "item" child of the first "query" child. Contact lowercases the jid.
     * Returns null when the packet has no query or the query has no children.
     */
    public Vector parseRosterItems(IqPacket p) throws Exception {
        Vector items = new Vector();
        int i = 0, size;
        Vector child = p.getChildren();
        if (child == null) {
            return null;
        }
        size = child.size();
        // Same first-match scan as extractError, looking for query.
        do {
            Packet e = (Packet) child.elementAt(i);
            i++;
            if (e.getTagName().equals("query")) {
                break;
            }
        } while (i < size);
        Packet e = (Packet) child.elementAt(i - 1);
        if (!e.getTagName().equals("query")) {
            return null;
        }
        Vector child2 = e.getChildren();
        if (child2 == null) {
            return null;
        }
        int size2 = child2.size();
        for (int j = 0; j < size2; j++) {
            e = (Packet) child2.elementAt(j);
            if (e.getTagName().equals("item")) {
                // A null name falls back to the part before @, and a null subscription falls back
                // to none. An item without a jid makes the Contact constructor throw, and that
                // exception leaves this method.
                items.addElement(new Contact(e.getAttribute("jid"),
                        e.getAttribute("name"),
                        e.getAttribute("subscription")));
            }
        }
        return items;
    }

    public Presence createUnavailablePresence() {
        Presence p = new Presence();
        p.setAttribute("type", "unavailable");
        return p;
    }
    
    
    public IqPacket createRegisterRequest(String jid) {
        IqPacket iq = new IqPacket(null, null);
        // The query is given iq as its parent and is also added as its child; a null jid leaves
        // out the to attribute.
        Packet e = new Packet("query", iq, null);
        iq.setAttribute("id", "1001");
        iq.setAttribute("type", "get");
        iq.setAttribute("to",jid);
        e.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(e);
        return iq;
    }
    
    public IqPacket createVCardRequest(String jid) {
        IqPacket iq = new IqPacket(null, null);
        Packet e = new Packet("vCard", iq, null);
        // The id vcard-caching differs from 1001, which the other iq builders here use.
        iq.setAttribute("id", "vcard-caching");
        iq.setAttribute("type", "get");
        iq.setAttribute("to",jid);
        e.setAttribute("xmlns", "vcard-temp");
        iq.addChild(e);
        return iq;
    }

    public IqPacket createRosterRequest() {
        IqPacket iq = new IqPacket(null, null);
        iq.setAttribute("id", "1001");
        iq.setAttribute("type", "get");
        Packet e = new Packet("query", iq, null);
        e.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(e);
        return iq;
    }

    public IqPacket createRosterRemove(String jid) {
        IqPacket iq = new IqPacket(null, null);
        iq.setAttribute("id", "1001");
        iq.setAttribute("type", "set");
        Packet e = new Packet("query", iq, null);
        e.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(e);
        // The item is added through getChildren().elementAt(0), which is the query just added,
        // giving iq, query, item with subscription remove.
        e = new Packet("item", e, null);
        e.setAttribute("jid", jid);
        e.setAttribute("subscription", "remove");
        ((Packet) iq.getChildren().elementAt(0)).addChild(e);
        return iq;
    }
    
    public IqPacket createRosterAdd(Contact contact) {
        IqPacket iq = new IqPacket(null, null);
        iq.setAttribute("id", "1001");
        iq.setAttribute("type", "set");
        Packet e = new Packet("query", iq, null);
        e.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(e);
        e = new Packet("item", e, null);
        // getBareJid() drops the resource and lowercases. The name goes through
        // CzConverter.encode before it is stored.
        e.setAttribute("jid", contact.getBareJid());
        e.setAttribute("name", CzConverter.encode(contact.getName()));
        ((Packet) iq.getChildren().elementAt(0)).addChild(e);
        return iq;
    }

    /**
     * A null target returns a bare presence with no to or type, serialized as
     * <presence></presence>; the three builders below follow the same shape, differing only in
     * type.
     */
    public Presence createSubscribe(String to) {
        Presence p = new Presence();
        if (to == null) {
            return p;
        }
        p.setAttribute("to", to);
        p.setAttribute("type", "subscribe");
        return p;
    }
    
    public Presence createSubscribed(String to) {
        Presence p = new Presence();
        if (to == null) {
            return p;
        }
        p.setAttribute("to", to);
        p.setAttribute("type", "subscribed");
        return p;
    }

    public Presence createUnsubscribe(String to) {
        Presence p = new Presence();
        if (to == null) {
            return p;
        }
        p.setAttribute("to", to);
        p.setAttribute("type", "unsubscribe");
        return p;
    }
    
    public Presence createUnsubscribed(String to) {
        Presence p = new Presence();
        if (to == null) {
            return p;
        }
        p.setAttribute("to", to);
        p.setAttribute("type", "unsubscribed");
        return p;
    }

}
