/*
 * Static helpers used across the game: byte and string conversion, URL form encoding, word
 * wrapping, single-record RMS storage, HTTP requests, and MIDP forms used as dialogs. Every store
 * holds one record at id 1, so readRecord, writeRecord, openReader and readStored all share that
 * layout. sendHttp is the one network path, and fetchUrl decodes its body as UTF-8. showDialog and
 * showForm put a Form on the Display and return at once, leaving the answer in a ValueHolder.
 * showAlert, showChoice and confirm fetch that answer through waitResult, and the form's listener
 * brings back Main.gameCanvas before storing the answer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** The platform helpers: strings, URL encoding, RMS records, HTTP, blocking dialogs and the frame clock. */
final class NetworkUtil {
    /** The clock of the current frame, set by AppContext.update. */
    static long now = System.currentTimeMillis();
    static boolean dialogOpen;

    private NetworkUtil() {
    }

    // Hidden strings stay hidden: these return the bytes as they are, decoding nothing.
    static String decodeString(byte[] data, boolean flag) {
        return new String(data);
    }

    static byte[] transform(String text, int key, boolean flag) {
        return toBytes(text, false);
    }

    /**
     * With utf8 the text is encoded as UTF-8. Without it, or when that encoding throws, the loop
     * below builds one byte per char.
     */
    static byte[] toBytes(String text, boolean utf8) {
        if (utf8) {
            try {
                return text.getBytes("UTF-8");
            } catch (Exception e) {
            }
        }
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low 8 bits of each char, so 'é' (0xE9) becomes the single
            // byte 0xE9, while a char such as 0x20AC becomes 0xAC.
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    /**
     * Trims before parsing. Any exception, including a null text or a value like "4x", gives
     * defaultValue, while " 42 " gives 42.
     */
    static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Closes a stream, connection or record store, ignoring any failure. */
    static void close(Object o) {
        // A null, or an object of any other type, matches no branch and is left alone, so callers
        // can pass a handle that never got opened.
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            } else if (o instanceof RecordStore) {
                ((RecordStore) o).closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Form-encodes the UTF-8 bytes: letters, digits and -_.* stay as they are, a space becomes
     * '+', and every other byte becomes %XX in upper-case hex. For example, "a b/é" gives
     * "a+b%2F%C3%A9", and null gives an empty string.
     */
    static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes = toBytes(text, true);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns negative bytes into 0..255, so c >> 4 and c & 15 both stay
            // inside the 16-digit table.
            int c = bytes[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /** Replaces every occurrence of from; an empty from leaves the text as it is. */
    static String replace(String text, String from, String to) {
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        // The search resumes after each match, so matches never overlap: replacing "aa" in "aaa"
        // with "b" gives "ba".
        while ((found = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return out.append(text.substring(start)).toString();
    }

    /** Breaks the text with '\n' so that no line is wider than width in the font. */
    static String wrapText(String text, Font font, int width) {
        StringBuffer out = new StringBuffer();
        String[] paragraphs = Utils.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String line = "";
            String[] words = Utils.split(paragraphs[p] == null ? "" : paragraphs[p], ' ');
            for (int i = 0; words != null && i < words.length; i++) {
                if (words[i] == null) {
                    continue;
                }
                String joined = line.length() == 0 ? words[i] : line + " " + words[i];
                // The width test applies only once the line already has text, so a word wider than
                // width still starts its own line unbroken. With a width that fits "aa bb" but not
                // "aa bb cc", the text "aa bb cc" becomes "aa bb\ncc".
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    out.append(line).append('\n');
                    line = words[i];
                } else {
                    line = joined;
                }
            }
            out.append(line);
            // No '\n' follows the last paragraph, so the output has no trailing break.
            if (p < paragraphs.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    static String systemLocale() {
        // Null when the platform does not define the property.
        return System.getProperty("microedition.locale");
    }

    // ---- RMS: each name is a record store holding one record

    /** The store's record, or null when there is none. */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            // The store is opened without creating it, so a missing store, an empty one or any
            // read failure ends in the catch and gives null. The finally block closes the store on
            // every path, and close ignores the null left when opening failed.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    static CacheReader openReader(String name) {
        byte[] data = readRecord(name);
        // Null when there is no record, so callers must check before reading.
        return data == null ? null : new CacheReader(new ByteArrayInputStream(data));
    }

    /** False when the record could not be written. */
    static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            // Opening with create set makes the store on first use. The first write adds the
            // record, which takes id 1 in a fresh store, and later writes overwrite id 1 in place,
            // so the store keeps a single record.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(store);
        }
    }

    /** The record as a string of byte-sized chars (toBytes(s, false) gives the bytes back). */
    static String readStored(String name) {
        byte[] data = readRecord(name);
        if (data == null) {
            return null;
        }
        char[] chars = new char[data.length];
        for (int i = 0; i < chars.length; i++) {
            // Each byte maps to the char with the same value 0..255, the reverse of toBytes
            // without utf8: the bytes 0xC3 0xA9 come back as the chars U+00C3 U+00A9.
            chars[i] = (char) (data[i] & 0xff);
        }
        return new String(chars);
    }

    // ---- HTTP

    static Connection openConnection(String url, int mode) throws Exception {
        // The third argument asks the connection to throw timeout exceptions.
        return Connector.open(url, mode, true);
    }

    /** Sends the request and gives the body of a 200 answer; anything else throws. */
    static byte[] sendHttp(String url, String method, byte[] body) throws Exception {
        HttpConnection connection = null;
        DataInputStream in = null;
        try {
            connection = (HttpConnection) openConnection(url, Connector.READ_WRITE);
            // The request method follows body alone. A body makes it a POST sent as form data with
            // its length, and no body makes it a GET.
            connection.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + body.length);
                OutputStream out = connection.openOutputStream();
                out.write(body);
                // The output stream is closed before getResponseCode, which sends the request and
                // reads the status.
                out.close();
            }
            // Any status other than 200 throws with the code in the message, such as "http 404",
            // so a caller only gets a body from a successful answer.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("http " + connection.getResponseCode());
            }
            in = connection.openDataInputStream();
            return Utils.readAllBytes(in);
        } finally {
            // Runs both on success and on a throw; close skips the nulls left when an earlier step
            // failed.
            close(in);
            close(connection);
        }
    }

    static String fetchUrl(String url) throws Exception {
        // The body bytes are decoded as UTF-8, and any exception from sendHttp passes straight
        // through.
        return new String(sendHttp(url, "GET", null), "UTF-8");
    }

    static void setNetworkBusy(boolean busy) {
    }

    static void afterRequest() {
        // Lets other threads run after a request.
        Thread.yield();
    }

    // ---- blocking dialogs, shown as forms over the game canvas

    static void setDialogOpen(boolean open) {
        dialogOpen = open;
    }

    static Object waitResult(ValueHolder holder) {
        return holder.waitValue();
    }

    static void showAlert(String title, String text, String ok) {
        // Only the arrival of an answer matters here, so the result is dropped.
        waitResult(showDialog(title, text, null, null, ok, null));
    }

    /** -1 when cancelled, else the chosen option (0 when there is none). */
    static int showChoice(String title, String text, String[] options, String ok, String cancel) {
        Object result = waitResult(showDialog(title, text, options, null, ok, cancel));
        // A null answer means the cancel command. Otherwise the form stored an Integer index,
        // which is 0 when there were no options.
        return result == null ? -1 : ((Integer) result).intValue();
    }

    static boolean confirm(String title, String text, String ok, String cancel) {
        // True only for the OK command, since every other command stores null.
        return waitResult(showDialog(title, text, null, null, ok, cancel)) != null;
    }

    /**
     * Shows a form and returns at once; the holder receives, on the first button, the chosen
     * option or the fields with their edited values, and null on the second.
     */
    static ValueHolder showDialog(String title, String text, String[] options, final Label[] fields, String ok, String cancel) {
        final ValueHolder holder = new ValueHolder();
        showForm(title, text, options, fields, ok, cancel, holder);
        return holder;
    }

    static void showForm(String title, String text, String[] options, final Label[] fields, String ok, String cancel, final ValueHolder holder) {
        final Form form = new Form(title == null ? "" : title);
        if (text != null) {
            form.append(new StringItem(null, text));
        }
        // A choice group appears only for a non-empty options array. Without one, the OK answer is
        // index 0.
        final ChoiceGroup choice = options != null && options.length > 0 ? new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, options, null) : null;
        if (choice != null) {
            form.append(choice);
        }
        final TextField[] inputs = new TextField[fields == null ? 0 : fields.length];
        for (int i = 0; i < inputs.length; i++) {
            // Masked fields take PASSWORD input, and a field that is not editable adds the
            // UNEDITABLE modifier.
            int constraints = (fields[i].masked ? TextField.PASSWORD : TextField.ANY) | (fields[i].editable ? 0 : TextField.UNEDITABLE);
            String value = fields[i].value == null ? "" : fields[i].value;
            // The maximum size is raised to the value's length when needed, because a TextField
            // rejects initial text longer than its maximum.
            int max = Math.max(fields[i].maxLength, value.length());
            inputs[i] = new TextField(fields[i].name, value, max, constraints);
            form.append((Item) inputs[i]);
        }
        // A null ok label falls back to "OK". Without a cancel label, this is the form's only
        // command.
        final Command okCommand = new Command(ok == null ? "OK" : ok, Command.OK, 1);
        form.addCommand(okCommand);
        if (cancel != null) {
            form.addCommand(new Command(cancel, Command.CANCEL, 2));
        }
        final Display display = Display.getDisplay(AppContext.getMidlet());
        // the game canvas, not display.getCurrent(): setCurrent is queued, so that may still be a form just answered
        final Displayable previous = Main.gameCanvas;
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The game canvas is requested first, before any answer lands in the holder.
                display.setCurrent(previous);
                // Every command other than okCommand counts as a cancel and stores null.
                if (c != okCommand) {
                    holder.setValue(null);
                } else if (fields != null) {
                    for (int i = 0; i < inputs.length; i++) {
                        // Edited strings are written back into the caller's own Label objects, and
                        // that same array becomes the answer.
                        fields[i].value = inputs[i].getString();
                    }
                    holder.setValue(fields);
                } else {
                    holder.setValue(new Integer(choice == null ? 0 : choice.getSelectedIndex()));
                }
            }
        });
        // setCurrent only requests the switch, so the method returns before the user answers.
        display.setCurrent(form);
    }
}
