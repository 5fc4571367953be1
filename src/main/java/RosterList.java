/*
 * Keeps a Vector of Contact objects and draws them as rows of a list, with itemIndexes mapping
 * each row to its position in that Vector. Rows form three sections: onlineCount online contacts
 * at the top, then offline contacts with a "both" or "to" subscription, then other offline
 * contacts. mergeRoster folds roster updates into the Vector and rebuildList redraws every row
 * from it. handlePresence moves single rows through updateItem as presence arrives, and
 * updateContact redraws a row when its message queue changes. updateTitle keeps the title as two
 * marker characters, "(online/total)" and a suffix.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class RosterList extends List implements RosterListener {

    private boolean rosterLoaded = false;
    
    private int mode = 0;
    private boolean pending;
    private boolean showOffline = true;

    private Vector items = new Vector();
    /**
     * Row position to index in items, as Integer; must shift in step with every insert, append or
     * delete of a row.
     */
    private Vector itemIndexes = new Vector();

    /**
     * Number of rows in the top, online section; offline subscribed rows are inserted at this
     * position.
     */
    private int onlineCount = 0;
    
    public static Image online, offline, unavailable, dnd, msg, away, na,chat;

    static {
        try {
            // An IOException here skips the remaining loads, leaving this image and every later
            // one null.
            unavailable = Image.createImage("/images/unav.png");
            dnd = Image.createImage("/images/dnd.png");
            offline = Image.createImage("/images/offline.png");
            online = Image.createImage("/images/online.png");
            msg = Image.createImage("/images/msg.png");
            away = Image.createImage("/images/away.png");
            chat = Image.createImage("/images/chat.png");
            na = Image.createImage("/images/na.png");
        }
        catch (IOException ioe) {}
    }

    public RosterList(String title) {
        super(title, List.IMPLICIT);
    }
    
    public Contact getSelectedItem() {
        try {
            int index = this.getSelectedIndex();
            if (index != -1) {
               // Two-step lookup: selected row, then itemIndexes, then the contact. Any failure,
               // such as a stale mapping, yields null.
               int rosterIndex = ( (Integer) itemIndexes.elementAt(index)).intValue();
               return ( (Contact) items.elementAt(rosterIndex));
            }
        }
        catch (Exception e) {
            return null;
        }
        return null;
    }
    
    public String getSelectedJid() {
        try {
            int index = this.getSelectedIndex();
            if (index != -1) {
               int rosterIndex = ( (Integer) itemIndexes.elementAt(index)).intValue();
               return ( (Contact) items.elementAt(rosterIndex)).getBareJid();
            }
        }
        catch (Exception e) {
            return null;
        }
        return null;
    }
    
    public int indexOfJid(String jid) {
        int count = items.size();

        for (int i = 0; i < count; i++) {
            // Matches when the given string contains the stored bare JID, so a full JID such as
            // "a@x/res" finds the contact "a@x". The first match wins.
            if (jid.indexOf( ( (Contact) items.elementAt(i)).getBareJid())!= -1) {
                return i;
            }
        }

        return -1;
    }

    public void setItemName(int index,String name) {
        ((Contact) items.elementAt(index)).setName(name);
        // index refers to items; the row showing it, if any, is found by searching itemIndexes and
        // keeps its current image.
        int rosterIndex = itemIndexes.indexOf(new Integer(index));
        if (rosterIndex != -1) {
            this.set(rosterIndex, name, this.getImage(rosterIndex));
        }
    }
    
    public boolean isSubscribedTo(String jid) {
        int count = items.size();

        for (int i = 0; i < count; i++) {
            Contact item = ( (Contact) items.elementAt(i));
            String subscription = item.getSubscription();
            // Only the first contact whose bare JID matches decides; it counts as subscribed for
            // "both" or "to".
            if (jid.indexOf(item.getBareJid()) != -1) {
                if ( (subscription != null) && (subscription.equals("both") ||
                    subscription.equals("to"))) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    public void clearRoster() {
        // Only the visible rows are removed. The title suffix becomes "Online".
        while (this.size() > 0) {
            this.delete(0);
        }

        updateTitle("Online");
    }

    public Contact findItem(String jid) {
        int count = items.size();

        for (int i = 0; i < count; i++) {
            Contact item = ( (Contact) items.elementAt(i));
            if (jid.indexOf(item.getBareJid())!= -1) {
                return item;
            }
        }

        // With no match, a new Contact is returned without being stored in items.
        return new Contact(jid);
    }
    
    private void updateItem(Contact item ,int index,int stat) {
        int rosterIndex = -1;
        Image icon = online;
        
        String subscription = item.getSubscription();
        // The value returned by setStatus(0) serves as the previous status code. Codes above 9
        // (away, xa, chat, dnd) are folded to 1 so they count as online.
        int show = item.setStatus(0);
        if(show > 9) {
          show = 1;
        }  
        boolean online = item.isAvailable(); 
        int messageCount = item.pendingCount();

        rosterIndex = itemIndexes.indexOf(new Integer(index));
        if (rosterIndex != -1)   {
            // удаляем из списка если он там уже есть, но в оффлайне
            if(!(show == 1 && online)) {
              itemIndexes.removeElementAt(rosterIndex);
              this.delete(rosterIndex);
            }
            if(show == 1) {
              // A previously online contact leaves the online section here and is counted again
              // further down if it is still online.
              onlineCount--;
            }
            if(onlineCount < 0) {
              onlineCount = 0;
            }
        }
        // Codes 10, 20, 30 and 40 come from the show values parsed in handlePresence; any other
        // code keeps the online icon.
        if(stat == 10) {
          icon = away;
        } else if(stat == 20) {
          icon = na;
        } else if(stat == 30) {
          icon = chat;
        } else if (stat == 40) {
          icon = dnd;        
        }
        // An available contact with no resource gets no row at all, because the later branches
        // only handle unavailable contacts.
        if(item.getResource() != null && online) {
          if(stat != 0) {
           item.setStatus(stat);
          } else {
           item.setStatus(1);
          }
          // A pending message icon overrides the presence icon.
          if (messageCount > 0) {
            icon = msg;
          }
          onlineCount++;
          if(show == 1 && online) {
           this.set(rosterIndex, item.getName(), icon);
          } else {
           // A newly online contact goes to the top. For example, with 3 online rows, a contact
           // moving up from row 5 is deleted there, inserted at row 0, and onlineCount becomes 4.
           // A sound plays only after the first full rebuild.
           this.insert(0, item.getName(), icon);
           itemIndexes.insertElementAt(new Integer(index), 0);
           if(rosterLoaded)
              (new Notifier()).playSound(Colibry.sound > 0);
           
          }
        } else if(!online &&  (subscription.equals("both") || subscription.equals("to"))) {
          item.setStatus(2);
          if(showOffline || (messageCount > 0)) {
            if (messageCount > 0) {
              icon = msg;
            } else {
              icon = offline;
            }
            // Placed just below the online section.
            this.insert(onlineCount, item.getName(), icon);
            itemIndexes.insertElementAt(new Integer(index),onlineCount);
          }
        } else if(!online && !subscription.equals("both") && !subscription.equals("to")) {
          item.setStatus(3);
          if(showOffline || (messageCount > 0)) {
            if (messageCount > 0) {
              icon = msg;
            } else {
              icon = unavailable;
            }
            // Contacts without a usable subscription go to the end of the list.
            this.append(item.getName(), icon);
            itemIndexes.addElement(new Integer(index));
          }
        }    
    }

    public synchronized void handlePresence(Presence presence) {
        String from = presence.getAttribute("from").toLowerCase();
        String type = presence.getAttribute("type");
        boolean available;

        // A missing type or "available" means online and "unavailable" means offline; any other
        // type, such as a subscription request, is ignored.
        if (type == null || type.equals("available")) {
            available = true;
        }
        else if (type.equals("unavailable")) {
            available = false;
        }
        else {
            return;
        }
        int st = 0;  
        String show = "";

        try {
            Vector extensions = presence.getChildren();
            if(extensions != null) {
              int size = extensions.size();
              for (int i = 0; i < size; ++i) {
                  // The last show child wins; a parse failure leaves the code 0, which updateItem
                  // treats as plain online.
                  if(((Packet)extensions.elementAt(i)).getTagName().equals("show")) {
                   show = ((Packet)extensions.elementAt(i)).getText();
                  }
              }
            }
          if(show.equals("away")) {
            st = 10;
          } else if (show.equals("xa")) {
            st = 20;
          } else if (show.equals("chat")) {
            st = 30;
          } else if (show.equals("dnd")) {
            st = 40;
          }        
        } catch (Exception e) {
        }        
        // Remembered before rows move so the same contact can be selected again afterwards.
        Contact item = this.getSelectedItem();
        int count = items.size();
        int i =0;
        for (i = 0; i < count; i++) {
            Contact contact = ( (Contact) items.elementAt(i));            
            if (from.indexOf(contact.getBareJid())!= -1) {
              contact.setAvailable(available);
              contact.setResource(Contact.getResource(from));
              updateItem(contact,i,st);
              break;
            }
        }
        if(i == count) {
            // contact not found
            Contact contact = new Contact(from, true);
            
            // Presence from a server name only toggles the first title character and adds no
            // contact.
            if(Contact.isServerName(from)) {
              this.setTitleStatusMark(available);
              return;
            }
            items.addElement(contact);
            contact.setAvailable(available);
            contact.setResource(Contact.getResource(from));
            updateItem(contact,items.size()-1,st);
        }
        
        if(item != null) {
          // The saved contact's items index is mapped back to its new row.
          int selectedIndex = itemIndexes.indexOf(new Integer(indexOfJid(item.getBareJid())));
          if (selectedIndex != -1) {
            this.setSelectedIndex(selectedIndex, true);
          }
        }
        // An empty flag keeps the existing title suffix and refreshes only the counts.
        updateTitle("");
    }

    public synchronized void rebuildList() {
        while (this.size() > 0) {
            this.delete(0);
        }

        // While items is non-null, this message is never shown.
        if (items == null) {
            this.append("Roster empty.\nUse JAJC for add contact!", null);
            return;
        }
        int count = items.size();
        itemIndexes.removeAllElements();
        Contact item = null;
        // The icon carries over between iterations and is only replaced when a show code matches.
        Image icon = online;
        for (int i = 0; i < count; i++) {
          item = ((Contact)items.elementAt(i));
          if(item.getResource() != null && item.isAvailable()) {
            int show = item.setStatus(0);
            if (item.pendingCount() > 0)
                icon = msg;
             if(show == 1) {
                icon = online;
            } else if(show == 10) {
                icon = away;
            } else if(show == 20) {
                icon = na;
            } else if(show == 30) {
                icon = chat;
            } else if(show == 40) {
                icon = dnd;
            }
            // A zero code means no show value was ever set, so it is stored as plain online.
            if(show == 0) {
              item.setStatus(1);
            } else {
              item.setStatus(show);
            }
            this.append(item.getName(), icon);
            itemIndexes.addElement(new Integer(i));
          }
        }
        // After the first pass only online rows exist, so their number is the online count.
        onlineCount = this.size();
        updateTitle("");
        for (int i = 0; i < count; i++) {
          item = ((Contact)items.elementAt(i));
          icon = offline;
          String subscription = item.getSubscription();
          if(!item.isAvailable() && (subscription.equals("both") || subscription.equals("to"))) {
            if(showOffline || (item.pendingCount() > 0)) {
              if (item.pendingCount() > 0) {
                icon = msg;
              } else {
                icon = offline;
              }
              this.append(item.getName(), icon);
              itemIndexes.addElement(new Integer(i));
            }
            // The offline status code is set even when the row is hidden by showOffline.
            item.setStatus(2);
          }
        }
        for (int i = 0; i < count; i++) {
          item = ((Contact)items.elementAt(i));
          icon = unavailable;
          String subscription = item.getSubscription();
          // Only offline contacts without a subscription; a contact with messages is already listed
          // in the online or offline subscribed section.
          if(!item.isAvailable() && !subscription.equals("both") && !subscription.equals("to")) {
            if(showOffline || (item.pendingCount() > 0)) {
              if (item.pendingCount() > 0) {
                icon = msg;
              } else {
                icon = unavailable;
              }
              this.append(item.getName(), icon);
              itemIndexes.addElement(new Integer(i));
            }
            // Unsubscribed offline contacts get code 3 whether or not they are shown.
            item.setStatus(3);
          }
        }
        // From here on, updateItem plays a sound when a contact comes online.
        rosterLoaded = true;
    }
    
    public synchronized void updateContact(Contact contact) {
        int pos = indexOfJid(contact.getBareJid());
        int rosterIndex = -1;
        
        // With pending messages, an unknown contact is added to items. A contact without a row is
        // appended and selected; an existing row is selected and gets the message icon.
        if (contact.pendingCount() > 0) {
            if (pos == -1) {
                items.addElement(contact);
                pos = items.size() -1;
            }
            rosterIndex = itemIndexes.indexOf(new Integer(pos));
            if (rosterIndex == -1) {
                itemIndexes.addElement(new Integer(pos));
                this.append(contact.getName(), msg);
                this.setSelectedIndex(this.size()-1, true);
                return;
            } else {
                this.setSelectedIndex(rosterIndex, true);
                this.set(rosterIndex, contact.getName(), msg);
            }
        } else {
            Image icon;
            int show = contact.setStatus(0);
            if(show == 1) {
              icon = online;
            } else if(show == 2) {
              icon = offline;
            } else if(show == 10) {
              icon = away;
            } else if(show == 20) {
              icon = na;
            } else if(show == 30) {
              icon = chat;
            } else if(show == 40) {
              icon = dnd;
            } else {
              icon = unavailable;
            }
            // Assumes the selected row shows this contact, because the row to redraw is taken from
            // the selection rather than from itemIndexes.
            this.set(getSelectedIndex(), contact.getName(), icon);
        }
    }
            
    public synchronized void mergeRoster(Vector newItems) {
        if (newItems == null || newItems.size() < 1) {
            return;
        }

        if (items == null) {
            items = new Vector();
        }

        int newCount = newItems.size();
        for (int i = 0; i < newCount; i++) {
            Contact contact = ( (Contact) newItems.elementAt(i));
            // Server entries never become contacts.
            if(contact.isServer()) continue;
            int pos = indexOfJid(contact.getBareJid());

            if (pos == -1) { //this item is not in list
                items.addElement(contact);
            }
            else if (contact.getSubscription().equals("remove")) { //subscription "remove" drops the item
                items.removeElementAt(pos);
            }
            else  { //name or subscription changed: update the saved contact item
              // For a known contact the name is copied, and the subscription is copied only when
              // it is present.
              try {
                ((Contact) items.elementAt(pos)).setName(contact.getName());
                if(contact.getSubscription() != null) {
                  ((Contact) items.elementAt(pos)).setSubscription(contact.getSubscription());
                }
              } catch (Exception e) {
              }
            }
        }
        newItems = null;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isShowOffline() {
        return showOffline;
    }

    public void setShowOffline(boolean showOffline) {
        this.showOffline = showOffline;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setMessageMark(boolean flag) {
        // Needs a title of at least two characters. Character 1 is the message mark, '@' when
        // messages are waiting and '_' otherwise.
        StringBuffer temp = new StringBuffer(getTitle());
        if(flag) {
          temp.setCharAt(1, '@');
        } else {
          temp.setCharAt(1, '_');
        }
        this.setTitle(temp.toString());    
    }

    public void setTitleStatusMark(boolean flag) {
        // Character 0 is the connection mark: '*' when available and 'O' otherwise.
        StringBuffer temp = new StringBuffer(getTitle());
        if(flag) {
          temp.setCharAt(0, '*');
        } else {
          temp.setCharAt(0, 'O');
        }
        this.setTitle(temp.toString());    
    }
    
    public void updateTitle(String flag) {
        StringBuffer temp = new StringBuffer(getTitle());
        StringBuffer newTitle = new StringBuffer("");

        // An empty title gets the default marks "O_".
        if(temp.length() > 0) {
          newTitle.append(temp.charAt(0));
          newTitle.append(temp.charAt(1));
        } else {
          newTitle.append('O');
          newTitle.append('_');
        }
        newTitle.append("(");
        newTitle.append(new Integer(onlineCount).toString());
        newTitle.append("/");
        newTitle.append(new Integer(items.size()).toString());
        newTitle.append(")");
        
        
        // With an empty flag the old suffix after the first ')' is kept. For example,
        // "*_(3/10)Online" with 4 online and 12 contacts becomes "*_(4/12)Online". An empty title
        // and empty flag give "O_(n/m)????".
        if(flag.length() > 0) {
          newTitle.append(flag);
        } else
        if(temp.length() > 0) {
          String oldTitle = temp.toString();
          newTitle.append(oldTitle.substring(oldTitle.indexOf(')')+1));
        } else {
          newTitle.append("????");
        }
        

        this.setTitle(newTitle.toString());
    }
}
