/*
 * Static helpers for a MIDlet: a short on-screen message overlay, SMS sending, platform requests,
 * resource loading and a license check that combines a record store with an HTTP POST. showMessage
 * lays out the overlay and paintOverlay draws it from the same static fields, both under a lock on
 * secretKey, and the overlay is cleared once more than two seconds have passed since its first
 * paint. isLicensed stores its outcome in the Localization table under AppContext.statusKey and
 * returns it as a ScrambledInt. The store name it opens comes from AppContext.storeName, which
 * checkLicense fills from deviceFingerprint.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class AppSupport {
   /**
    * Serves both as the key bytes that sendSms decodes into the address prefix and as the lock
    * shared by showMessage and paintOverlay, so overlay layout and drawing never interleave.
    */
   private static final byte[] secretKey = new byte[]{};
   /**
    * Wrapped message lines. While this is null no overlay is drawn, and paintOverlay sets it back
    * to null on expiry.
    */
   private static String[] overlayLines = null;
   private static int lineHeight = 0;
   private static int overlayX;
   private static int overlayY;
   private static int overlayWidth;
   private static int overlayHeight;
   private static int padding;
   /**
    * Time of the overlay's first paint. 0 means it has not been painted yet, and showMessage
    * restores 0 for each new message.
    */
   private static long startTime = 0L;
   private static boolean overlayActive = false;
   /**
    * Cached lazily by openResource.
    */
   private static Class midletClass;

   private AppSupport() {
   }

   static final void start() {
      Achievements.runInBackground(new RemoteDataLoader());
   }

   /**
    * Class.getResourceAsStream resolves a name without a leading '/' relative to the
    * javax.microedition.midlet package, so files at the JAR root need an absolute name.
    */
   static final InputStream openResource(String name) {
      if (midletClass == null) {
         midletClass = loadClass("javax.microedition.midlet.MIDlet");
      }

      return midletClass.getResourceAsStream(name);
   }

   /**
    * Returns false if opening, building or sending throws, and the connection is closed on every
    * path.
    */
   static final boolean sendSms(String number, String text) {
      MessageConnection connection = null;

      boolean sent;
      try {
         StringBuffer address = new StringBuffer();
         sent = true;
         // The address is the decoded prefix followed by number. The local sent, already true
         // here, is passed as decodeString's second argument.
         connection = (MessageConnection)Connector.open(address.append(NetworkUtil.decodeString(secretKey, sent)).append(number).toString());
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setPayloadText(text);
         connection.send(message);
         sent = true;
      } catch (Exception e) {
         sent = false;
      } finally {
         NetworkUtil.close(connection);
      }

      return sent;
   }

   static final void paintOverlay(Graphics graphics) {
      if(overlayLines == null) {
          return;
      }

      synchronized(secretKey) {
         try {
            // the overlay is dropped two seconds after it was first painted
            if(startTime == 0L) {
               startTime = System.currentTimeMillis();
            } else if(NetworkUtil.now - startTime > 2000L) {
               overlayLines = null;
            }

            // The lines must be checked again because the expiry branch may have just cleared
            // them.
            if(overlayLines == null) {
                return;
            }

            // setColor takes 0xRRGGBB: 657930 is 0x0A0A0A for the box and 16448250 is 0xFAFAFA for
            // the text.
            graphics.setColor(657930);
            graphics.fillRoundRect(overlayX, overlayY, overlayWidth, overlayHeight, padding >> 1, padding >> 1);
            graphics.setColor(16448250);
            int line = 0;
            int y = overlayY + padding;

            while(line < overlayLines.length) {
               // Lines are centred on the screen's midline, which matches the box because overlayX
               // is centred the same way.
               graphics.drawString(overlayLines[line], AppContext.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
               ++line;
               y += lineHeight;
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * A null or empty message leaves any current overlay unchanged.
    */
   static final void showMessage(String message) {
      synchronized(secretKey) {
         if(message != null && message.length() > 0) {
            try {
               overlayActive = false;
               // Zeroing startTime restarts the two-second timer from the next paint.
               startTime = 0L;
               Font font = Font.getDefaultFont();
               int line = 0;
               // The wrap width is the screen width minus a quarter of it for large fonts, or
               // minus an eighth otherwise. For example, on a 240-pixel screen lines wrap at 180
               // or 210 pixels.
               int margin = AppContext.largeFont?AppContext.screenWidth >> 2:AppContext.screenWidth >> 3;
               overlayLines = Utils.split(NetworkUtil.wrapText(message, font, AppContext.screenWidth - margin), '\n');
               lineHeight = font.getHeight();
               // For example, 240 / 25 gives a padding of 9 pixels.
               padding = AppContext.screenWidth / 25;
               overlayWidth = 0;

               for(line = 0; line < overlayLines.length; ++line) {
                  int lineWidth = font.stringWidth(overlayLines[line]);
                  if(lineWidth > overlayWidth) {
                     overlayWidth = lineWidth;
                  }
               }

               // The box is the widest line plus padding on both sides.
               overlayWidth += padding << 1;
               // For example, 3 lines of height 16 with padding 9 give 48 + 18 = 66.
               overlayHeight = overlayLines.length * lineHeight + (padding << 1);
               overlayX = (AppContext.screenWidth >> 1) - (overlayWidth >> 1);
               // The box sits one padding above the bottom edge but no closer than half a padding
               // to the top. For example, on a 320-pixel screen, 320 - 66 - 9 gives y = 245.
               overlayY = Math.max(AppContext.screenHeight - overlayHeight - padding, padding >> 1);
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   /**
    * Per MIDP, platformRequest returns true when the MIDlet must exit before the request is
    * served, and that value is passed through. An exception yields false.
    */
   static final boolean openBrowser(String url) {
      boolean opened = false;

      try {
         opened = AppContext.getMidlet().platformRequest(url);
      } catch (Exception e) {
         new StringBuffer().append("openBrowser(").append(url).append(")").toString();
      }

      return opened;
   }

   /**
    * The sign of status records the path taken. With a base code of 7, a matching server hash
    * stores and returns -7, while a path that negates and then throws is negated again in the
    * catch block and ends at 7.
    */
   static final ScrambledInt isLicensed(byte[] encodedKey) {
       int status = AppContext.baseCode();
       RecordStore store = null;
       HttpConnection connection = null;
       DataInputStream dataInputStream = null;
       DataOutputStream dataOutputStream = null;
       try {
           String serverId = parseServerId();
           // The user id comes from parseServerId before anything else. If it is empty, the check
           // throws further down.
           AppContext.userId = serverId;
           String encodedUrl = (String) Localization.getAll().get(NetworkUtil.decodeString(encodedKey, true));
           new String(AppContext.urlPrefix);
           if (encodedUrl != null) {
               status = -status;
               throw new Exception();
           }
           String storeName = AppContext.storeName;
           // MIDP limits store names to 32 characters, so only the last 32 are kept. For example,
           // a 40-character name starts at index 8, and shorter names are used whole.
           store = RecordStore.openRecordStore(storeName.substring(Math.max(32, storeName.length()) - 32), true);
           byte[] record;
           // A new store is seeded with record 1 so that the setRecord(1, ...) call below has a
           // record to overwrite.
           if (store.getNumRecords() == 0) {
               record = AppContext.emptyRecord;
               store.addRecord(record, 0, record.length);
           } else {
               record = store.getRecord(1);
               if (new String(record).equals(new String(AppContext.markerRecord))) {
                   status = -status;
                   Localization.getAll().put(new String(AppContext.statusKey), ScrambledInt.ofPlain(status));
                   throw new Exception();
               }
           }
           String url = new String(NetworkUtil.transform(encodedUrl, AppContext.cipher.getKey(), false));
           if (url.equals(new String(AppContext.expectedDigest))) {
               status = -status;
               Localization.getAll().put(new String(AppContext.statusKey), ScrambledInt.ofPlain(status));
               throw new Exception();
           } else if (AppContext.userId.equals("")) {
               throw new Exception();
           } else {
               StringBuffer stringBuffer = new StringBuffer();
               // The expected reply is computed before the request so it can be compared with a
               // single readLong.
               long hash = HashUtil.hash(stringBuffer.append(AppContext.hostName()).append(AppContext.userId).append(AppContext.hashSuffix()).toString());
               connection = (HttpConnection) NetworkUtil.openConnection(url, 3);
               connection.setRequestMethod("POST");
               connection.setRequestProperty(new String(AppContext.headerName), new String(AppContext.headerValue));
               dataOutputStream = connection.openDataOutputStream();
               // The body is two zero bytes followed by the user id in writeUTF form, which has a
               // two-byte length prefix.
               dataOutputStream.writeByte(0);
               dataOutputStream.writeByte(0);
               dataOutputStream.writeUTF(AppContext.userId);
               // the server answers with the hash of host, user id and suffix
               if (connection.getResponseCode() == 200) {
                   dataInputStream = connection.openDataInputStream();
                   if (dataInputStream.readLong() == hash) {
                       status = -status;
                       Localization.getAll().put(new String(AppContext.statusKey), ScrambledInt.ofPlain(status));
                       // After a match the marker is written back, so later calls stop at the
                       // record comparison above.
                       record = AppContext.markerRecord;
                   }
               }
               // Record 1 is rewritten on every path that reaches this point: with the marker
               // after a match, otherwise with the record that was read or seeded.
               store.setRecord(1, record, 0, record.length);
               // getAppProperty returns null for a missing attribute, which makes equals throw and
               // sends control to the catch block.
               String appProperty = ((MIDlet) AppContext.getMidlet()).getAppProperty(new String(AppContext.propertyName));
               if (appProperty.equals(new String(AppContext.idProperty))) {
                   Localization.getAll().put(new String(AppContext.okKey), ScrambledInt.ofPlain(status));
               } else {
                   int length = appProperty.length();
                   String digits = "";
                   for (int index = 0; index < length; index++) {
                       StringBuffer digitBuffer = new StringBuffer();
                       // (index << 2) & 15 cycles through 0, 4, 8, 12. For example, a 5-character
                       // property yields "048120".
                       digits = digitBuffer.append(digits).append("").append((index << 2) & 15).toString();
                   }
                   Localization.getAll().put(new String(AppContext.emptyRecord), digits);
               }
           }
       } catch (Exception e) {
           status = -status;
           Localization.getAll().put(new String(AppContext.statusKey), ScrambledInt.ofPlain(status));
       } finally {
           NetworkUtil.close(store);
           NetworkUtil.close(connection);
           NetworkUtil.close(dataInputStream);
           NetworkUtil.close(dataOutputStream);
       }
       return new ScrambledInt(status);
   }

   /**
    * Sets AppContext.storeName to the device fingerprint and opens, creating it if needed, the
    * same trimmed store that isLicensed uses. It returns false on every path, including
    * exceptions.
    */
   static final boolean checkLicense(byte[] encodedKey) {
       try {
           String fingerprint = deviceFingerprint();
           AppContext.storeName = fingerprint;
           RecordStore store = RecordStore.openRecordStore(fingerprint.substring(Math.max(32, fingerprint.length()) - 32), true);
           if (store.getNumRecords() != 0) {
               byte[] record = store.getRecord(1);
               if (record != null) {
                   new String(record).equals(new String(AppContext.markerRecord));
               }
           }
           String encodedUrl = (String) Localization.getAll().get(NetworkUtil.decodeString(encodedKey, true));
           new String(NetworkUtil.transform(encodedUrl, AppContext.cipher.getKey(), false)).equals(new String(AppContext.expectedDigest));
           return false;
       } catch (Exception e) {
           return false;
       }
   }

   // the id is the second to last path segment of the fetched URL
   private static final String parseServerId() {
      String prefix = new String(AppContext.urlPrefix);
      String serverId = "";

      try {
         // Only a fetched URL that starts with urlPrefix is parsed, and any failure leaves the id
         // as "". For example, ".../abc/123/file" yields "123".
         String fileUrl = NetworkUtil.fetchUrl(new String(AppContext.versionUrl));
         if(fileUrl.startsWith(prefix)) {
            int lastSlash = fileUrl.lastIndexOf('/');
            serverId = fileUrl.substring(fileUrl.lastIndexOf('/', lastSlash - 1) + 1, lastSlash);
         }
      } catch (Exception e) {
         ;
      }

      return serverId;
   }

   // hash of the platform name and the metrics of three default fonts
   private static final String deviceFingerprint() {
      String fingerprint = "";

      String current;
      try {
         current = System.getProperty("microedition.platform");
         if(current == null) {
            current = "";
         }

         fingerprint = current;
         // These are the MIDP large, medium and small sizes. The face is system, and style 1
         // (bold) is used only for the medium font.
         int[] sizes = new int[]{16, 0, 8};

         for(int index = 0; index < sizes.length; ++index) {
            Font font = Font.getFont(0, index == 1?1:0, sizes[index]);
            if(font != null) {
               StringBuffer buffer = new StringBuffer();
               // Each step appends the width of the string built so far, then the height and the
               // baseline, so every font's metrics feed into the next width measurement.
               current = buffer.append(current).append(font.stringWidth(current)).append((new Integer(font.getHeight())).toString()).append((new Integer(font.getBaselinePosition())).toString()).toString();
            }
         }

         fingerprint = current;
      } catch (Exception e) {
         fingerprint = "";
      }

      long hash = HashUtil.hash(fingerprint);
      // The result is the decimal text of the long hash and may include a minus sign.
      return (new StringBuffer()).append("").append(hash).toString();
   }

   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
    */
   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
