import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Pull-style XML reader that reads one character at a time and reports elements and text to an
 * XmlHandler. It handles only a flat subset of XML: no CDATA, no comments, and a header line is
 * skipped.
 */
public class XmlReader
{
  //handler, ktoremu sa posielaju eventy
  private XmlHandler handler;
  //vstupny stream
  private InputStream input;
  //meno rootElementu
  private String rootName = null;
  //indikuje citanie UTF8
  private boolean utf8Decoding = true;
  //filtre ukoncovacich znakov textu a tagu
  private final TagOpenFilter openTagFilter = new TagOpenFilter();
  private final TagCloseFilter closeTagFilter = new TagCloseFilter();


  // Konstruktor parsera xml pomocou eventov
  // handler: ktory ma definovane eventy 
  public XmlReader(XmlHandler handler) {
    this.handler = handler;
  }

  // skontoluje white character
  private boolean isWhitespace(char ch) {
    return (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n');
  }


  /**
  * precita znak zo vstupu
  *
  * @return znak dekodovany z UTF8, alebo -1 na konci streamu
  */
  public int readChar() throws IOException 
  {
    int controlByte, controlBits;
    
    int result = -1;
    int temp = input.read();

    if (temp == -1) return result;
    
    if (!utf8Decoding) {
      result = temp;
    } else {
      // Decodes UTF-8 by hand. Only 1-, 2- and 3-byte forms are handled, so results never exceed
      // 0xFFFF. Lead bytes 0x80-0xBF and 0xF0-0xFF match no case and return -1, which callers
      // treat as end of stream.
      controlByte = (temp & 0xFF);
      switch((controlByte >> 4)) {
        // najvyssi bit je nula - 7 bitovy znak
        case 0x0:
        case 0x1:
        case 0x2:
        case 0x3:
        case 0x4:
        case 0x5:
        case 0x6:
        case 0x7:
          result = controlByte;
          break;
        // 110xxxxx - dvojbytovy znak (11 bitov)
        case 12:
        case 13:
          // Two-byte form keeps 5 bits from the lead byte and 6 from the next. For example 0xC3
          // 0xA9 gives (0x03<<6)+0x29 = 0xE9.
          controlBits = ((controlByte & 0x1F) << 6);
          controlByte = input.read();    // citaj nasledujuci byte
          // A -1 from read() also fails this check, because -1 & 0xC0 is 0xC0. A stream cut inside
          // a character therefore throws instead of returning a partial value.
          if((controlByte & 0xC0) != 0x80) throw new IOException("Bad UTF-8 Encoding encountered");
          result = (controlBits + (controlByte & 0x3F));
          break;
        // 1110xxxx - trojbytovy znak (16 bitov)
        case 14:
          // Three-byte form assembles 4+6+6 bits. For example 0xE2 0x82 0xAC gives
          // ((0x2<<6)+0x02)<<6 + 0x2C = 0x20AC.
          controlBits = ((controlByte & 0xF) << 6);
          controlByte = input.read();    // citaj dva nasledovne byty
          if((controlByte & 0xC0) != 0x80) throw new IOException("Bad UTF-8 Encoding encountered");
          controlBits = ((controlBits + (controlByte & 0x3F)) << 6);
          controlByte = input.read();
          if((controlByte & 0xC0) != 0x80) throw new IOException("Bad UTF-8 Encoding encountered");
          result = (controlBits + (controlByte & 0x3F));
          break;
      }
    }
    
    return result;
  }

  /**
  * Zoberie zo vstupneho streamu dovtedu, kym nestretne ukoncovaci znak
  * @param filter Fitro, ktore indikuje znak ukoncenia
  *
  * @return Vracia nacitany string
  */
  private String readUntil(CharFilter filter) throws IOException, AppException {
    StringBuffer result = new StringBuffer();
    StringBuffer entity = new StringBuffer();

    int    next;
    boolean quotes;
    boolean entityMode;
    
    // cita data, kym filter neprijme znak mimo uvodzoviek a entit
    quotes = false;
    entityMode = false;
    next = readChar();

    // An empty read at the start of a text or tag is the only way parse() stops on a stream that
    // ends without closing the root.
    if (next == -1) throw new AppException();
    if (next == '&') entityMode = true;

    // The terminator is honoured only outside double quotes and entities, so a '>' inside a quoted
    // attribute value does not end the tag. Single quotes get no such protection.
    while (next != -1 && (quotes || entityMode || !filter.accept(next))) {
      if (entityMode) {
        if(next == ';') {
          entityMode = false;
          String d = entity.toString();

          entity = new StringBuffer();

          // Only the five predefined entities and decimal #n are decoded. Hex #x forms and unknown
          // names are dropped silently.
          if(d.equals("amp")) result.append('&');
          else if(d.equals("gt")) result.append('>');
          else if(d.equals("lt")) result.append('<');
          else if(d.equals("apos")) result.append('\'');
          else if(d.equals("quot")) result.append('\"');
          else {

            int a = d.indexOf('#');
            short value;

            // ciselna entita tvaru #cislo
            if (a == 0) {
              String n = d.substring(a+1);

              try {
                // Short limits decimal entities to 32767. Larger values, hex and malformed numbers
                // all become a single space.
                value = Short.parseShort(n);
                result.append((char)value);
              } catch (NumberFormatException e) {
                result.append(' ');
              }
            }
          }
        } else if (next!='&') {
          entity.append((char)next);
        }
      } else {
        if (next == '\"') {
          // Double quotes are kept. In a tag they guard a '>' inside an attribute value; in text
          // they guard nothing.
          if (filter == closeTagFilter) quotes = !quotes;
          result.append((char)next);
        } else if (next == '&') {
          entityMode = true;
        } else {
          result.append((char)next);
        }
      }
      next = readChar();
    }
    // The last character read is kept unless it is a tag delimiter or the end of the stream.
    if (next != '<' && next != '>' && next != -1) result.append((char)next);
        
    return result.toString();
  }

  
  
  /**
  * Parsuje prepinace oddelene medzerami
  *
  * @param data String, ktory obsahuje otvaraci tag vratane atributov
  *
  * @return Hash tabulka so vsetkymi atributmy
  */
  private Hashtable parseAttributes(String data) {
    // Splits name=value pairs. Values may be double-quoted, single-quoted, or bare up to the next
    // whitespace. A later duplicate name overwrites the earlier one.
    Hashtable result = new Hashtable();
    int length = data.length();
    int pos = 0;
    while (pos < length) {
      StringBuffer temp = new StringBuffer();
      char current = data.charAt(pos);
      while ((isWhitespace(current)) && (pos < length)) {
	pos++;
	if (pos < length) current = data.charAt(pos);
      }
      if (current == '>' || pos == length) break;
      while ((current != '=') && (pos < length)) {
        temp.append(current);
        pos++;
        if (pos < length) current = data.charAt(pos);
      }
      // A trailing token with no '=' is discarded.
      if (pos == length) break;
      String name = temp.toString();
      pos++;
      // If '=' is the last character, this charAt throws.
      current = data.charAt(pos);
      while ((isWhitespace(current)) && (pos < length)) {
        pos++;
        current = data.charAt(pos);
      }
      //zisti ci je to string, ak ano, akym typom hranicnych znakov
      byte mode = 0;
      if (current == '\"') mode = 1;
      else if (current == '\'') mode = 2;
      temp = new StringBuffer();
      if (mode == 0) temp.append(current);
      pos++;
      while (pos < length) {
        char next = data.charAt(pos);
        pos++;
        if (
             (mode == 0 && isWhitespace(next)) ||
             (mode == 1 && next == '\"') ||
             (mode == 2 && next == '\'')
           ) break;
        temp.append(next);
      }
      result.put(name, temp.toString());
    }
    return result;
  }  
  
  
  /**
  * Spracuje tag: zisti jeho meno a atributy
  *
  * Zavola event funkcie handlera
  *
  */
  private void processTag() throws IOException, AppException {

    boolean start = true;    // ci je to zaciatocny element
    boolean complete = false; // ci je element uplny
    
    String name;
    Hashtable attributes = null;    // attributy
    
    int start_pos = 0;
    int end_pos = 0;
    
    // citaj az po znak '>'
    String content = readUntil(closeTagFilter);

    //Ignoruj XML hlavicku
    if (content.startsWith("?")) {return;}    
    
    // odstran lomitka uzatvaracieho a prazdneho tagu
    end_pos = content.length();
    
    // A leading '/' marks an end tag. A trailing '/' marks a self-closing tag, which fires both a
    // start and an end event.
    if (content.startsWith("/")) {
      start = false;
      start_pos++;
    }
    
    if (content.endsWith("/")) {
      complete = true;
      end_pos--;
    }
    
    String tag = content.substring(start_pos, end_pos);
    
    
    
    // oddel meno tagu od atributov
    end_pos = 0;
    
    while(end_pos < tag.length() && !isWhitespace(tag.charAt(end_pos))) {
      end_pos++;
    }
    
    // Element names are lower-cased, so handlers must compare against lower-case names.
    name = tag.substring(0,end_pos).toLowerCase();
    
    if (end_pos != tag.length()) {
      // attributes stays null when the tag has no whitespace after its name. Handlers must accept
      // a null table.
      attributes = parseAttributes(tag.substring(end_pos + 1));
    }
     
     //spracuje starting eventy
    if (start) {
      // The first start element becomes the root. Its matching end throws AppException, and
      // parse() uses that exception as its normal exit.
      if (rootName == null) rootName = name;
      handler.startElement(name, attributes);
    }
    
     //spracuje uzatvarajuce eventy
     
    if (complete || !start) {
      // An end tag fires even with no matching start. Nesting is never checked here.
      handler.endElement(name);
      if (rootName != null) {      // koniec root elementu ukonci parsovanie
        if (name.equals(rootName)) throw new AppException();
      }
    }
  }


  // spristupni obsah textu
  private void processText() throws IOException, AppException {
    String text = readUntil(openTagFilter);
    handler.addText(text);
  }


  // parsuje stream az po koniec root elementu
  // @param stream vstupny stream
  public void parse(InputStream stream) throws IOException {
    input = stream;
    try {
      while (true) {
        processText();
        processTag();
      }
    } catch (AppException e) {};
  }
  
  
  //Filtre ukoncovacich znakov
  class TagOpenFilter implements CharFilter {
    public boolean accept(int ch) {
      if (ch == '<') return true;
      
      return false;
    }
  }
  
  
  class TagCloseFilter implements CharFilter {
    public boolean accept(int ch) {
      if (ch == '>') return true;
      
      return false;
    }
  }

}
