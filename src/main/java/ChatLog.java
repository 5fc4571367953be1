/*
 * Keeps chat history, one account record and one settings record in three MIDP record stores.
 * Every method except deleteHistory opens its store, reads or writes it, and closes it before
 * returning. History is one writeUTF record per message, read back in enumeration order and joined
 * by newlines. Account and settings are rewritten as a single record by deleting the store first,
 * and each load method reads fields in the exact order its save method writes them. Most failures
 * are printed and swallowed, so callers get empty or partial results rather than checked
 * exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChatLog {

    /**
     * Any failure is ignored, including deleting a store that does not exist yet.
     */
    public static void deleteHistory() {
        try {
            RecordStore.deleteRecordStore("messages");
        } catch (Exception e) {
        }
    }

    public static String readHistory() {
        RecordStore rs = null;
        String messages = "";

        try {
            rs = RecordStore.openRecordStore("messages", true);
            // An empty store returns a fixed placeholder line instead of an empty string, so
            // callers cannot tell it apart from a stored message with that text.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return "History is Empty";
            }
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
                DataInputStream dis = new DataInputStream(bais);
                // Each record holds one readUTF string and every message gets a trailing newline,
                // so records "a" and "b" read as "a\nb\n".
                messages += dis.readUTF() + '\n';
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        System.gc();
        return messages;
    }

    public static void appendHistory(String msg) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("messages", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }

        // The record is a length-prefixed modified UTF-8 string, the layout readHistory decodes
        // with readUTF.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buf = baos.toByteArray();
        try {
            // The record is added even when writeUTF failed, because the exception above is only
            // printed.
            rs.addRecord(buf, 0, buf.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order jid, server, pass, proxy, flag must match loadAccount. pass is written only when
     * savePassword is set, else an empty string. writeUTF does not accept null strings.
     */
    public static void saveAccount(String jid, String server, String pass, String proxy, boolean savePassword) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(jid);
            dos.writeUTF(server);
            dos.writeUTF(savePassword ? pass : "");
            dos.writeUTF(proxy);
            dos.writeBoolean(savePassword);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buf = baos.toByteArray();
        RecordStore rs = null;
        try {
            // Deleting first leaves the reopened store empty, so the add branch below is normally
            // taken and at most one account record exists.
            RecordStore.deleteRecordStore("col2account");
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore("col2account", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                // Otherwise the first enumerated record is overwritten in place, keeping a single
                // record.
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), buf, 0, buf.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty table if the store cannot be opened, and null if it holds no record.
     * Otherwise it returns login, server and proxy, plus pass only when the saved flag was true.
     * All fields are read before any key is put, so a truncated record yields an empty table.
     */
    public static Hashtable loadAccount() {
        RecordStore rs = null;
        Hashtable h = new Hashtable();
        try {
            rs = RecordStore.openRecordStore("col2account", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return h;
        }
        try {
            String jid;
            String server;
            String pass;
            String proxy;
            boolean pas;

            // Unlike loadSettings, an empty store gives null rather than an empty table, so
            // callers must handle both.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return null;
            }
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);
            jid = dis.readUTF();
            server = dis.readUTF();
            pass = dis.readUTF();
            proxy = dis.readUTF();
            pas = dis.readBoolean();
            // The flag, not the stored string, decides whether pass is reported; with the flag
            // false the record holds an empty string there.
            if (!pas) {
                pass = null;
            }
            h.put("login", new String(jid));
            h.put("server", new String(server));
            if (pass != null) {
                h.put("pass", new String(pass));
            }
            h.put("proxy", new String(proxy));
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return h;
    }

    /**
     * All nine keys must be present with the right wrapper type, or the cast or unboxing throws an
     * unchecked exception that is not caught here. Sound, Len, serverPort, Method and c100 are
     * Integers; viewAll, AutoLogin, Vibra and cz are Booleans.
     */
    public static void saveSettings(Hashtable h) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Write order is the record layout, and loadSettings reads the same nine fields in
            // this order, so any added field must go at the same position in both.
            dos.writeInt( ((Integer) h.get("Sound")).intValue() );
            dos.writeInt( ((Integer) h.get("Len")).intValue() );
            dos.writeBoolean( ((Boolean) h.get("viewAll")).booleanValue() );
            dos.writeInt( ((Integer) h.get("serverPort")).intValue() );
            dos.writeBoolean( ((Boolean) h.get("AutoLogin")).booleanValue() );
            dos.writeBoolean( ((Boolean) h.get("Vibra")).booleanValue() );
            dos.writeInt( ((Integer) h.get("Method")).intValue() );
            dos.writeInt( ((Integer) h.get("c100")).intValue() );
            dos.writeBoolean( ((Boolean) h.get("cz")).booleanValue() );
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buf = baos.toByteArray();
        RecordStore rs = null;
        try {
            // As in saveAccount, deleting first keeps the store to one record.
            RecordStore.deleteRecordStore("col2settings");
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore("col2settings", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), buf, 0, buf.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty table when the store cannot be opened, holds no record, or the record is
     * too short. Otherwise it returns all nine keys with Integer or Boolean values.
     */
    public static Hashtable loadSettings() {
        Hashtable h = new Hashtable();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("col2settings", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return h;
        }
        try {
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return h;
            }
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);

            // All reads finish before the first put, so a short record leaves the table empty
            // rather than half-filled.
            int Sound = dis.readInt();
            int Len = dis.readInt();
            boolean viewAll = dis.readBoolean();
            int serverPort = dis.readInt();
            boolean AutoLogin = dis.readBoolean();
            boolean Vibra = dis.readBoolean();
            int Method = dis.readInt();
            int c100 = dis.readInt();
            boolean cz = dis.readBoolean();
            h.put("Sound", new Integer(Sound) );
            h.put("Len", new Integer(Len) );
            h.put("viewAll", new Boolean(viewAll) );
            h.put("serverPort", new Integer(serverPort) );
            h.put("AutoLogin", new Boolean(AutoLogin) );
            h.put("Vibra", new Boolean(Vibra) );
            h.put("Method", new Integer(Method) );
            h.put("c100", new Integer(c100));
            h.put("cz", new Boolean(cz));
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return h;
    }
}
