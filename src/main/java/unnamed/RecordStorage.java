/*
 * Keeps tagged values in the single record store named "YourCraft": each record begins with an
 * 8-byte tag, and the rest of it is the value. Every public method pads its tag with padTag and
 * opens the store into the shared recordStore field. It then works through findRecordId,
 * readRecordData or writeRecord, and closes the store in its finally block. The public methods are
 * synchronized on the instance, so they do not interleave their use of that field, and the private
 * helpers assume the store is already open. Failures are logged, and the load methods then return
 * null or the default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final
public class RecordStorage
{
    public RecordStore recordStore  = null;
    private boolean    busy         = false;
    
    // saves a string indexed by tag inside the record store
    // after padding, truncating tag
    public final synchronized void saveBytes(
        String tag, byte[] data
    ) 
    { 
      // Writing replaces any earlier value under the same padded tag; a failure is only logged.
      tag  = padTag(tag);    
                          
       try 
       {   
            recordStore = RecordStore.openRecordStore(
                "YourCraft", 
                true, RecordStore.AUTHMODE_ANY, true
            );          
            
            writeRecord(tag, data);
        } 
        catch (Exception er) 
        {
            Log.main.log("saveBytes: " + er.getMessage());
        } finally
        {
            // make sure that it closes properly
            try 
            {
                recordStore.closeRecordStore();    
            } catch (Exception er) 
            {
            }
        }
    }

    public final synchronized byte[] loadBytes(
        String tag
    ) 
    {      
        byte[] data = null;   
        tag  = padTag(tag);
                          
       try 
       {   
            recordStore = RecordStore.openRecordStore(
                "YourCraft", 
                true, RecordStore.AUTHMODE_ANY, true
            );          
            
            // Null when no record has this tag; a record holding only its tag yields an empty
            // array instead.
            data = readRecordData(tag);
        } 
        catch (Exception er) 
        {
            Log.main.log("getBytes: " + er.getMessage());
        } finally
        {
            // make sure that it closes properly
            try 
            {
                recordStore.closeRecordStore();    
            } catch (Exception er) 
            {
            }
        }
         
        return data;
    }
    
    public final synchronized void saveNews( String tag, Vector items )
    {
          int i;
          Log.main.log("saveNews(" + tag + ")");
                 
          tag  = padTag(tag);
                          
         try 
         {   
              recordStore = RecordStore.openRecordStore("YourCraft", true, RecordStore.AUTHMODE_ANY, true);
          
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              DataOutputStream ds = new DataOutputStream(baos);
              // only active items are stored: the stored count is theirs
              for ( i = 0; i < items.size(); i ++ )
                  if ( ((NewsItem)items.elementAt(i)).isActive() ) ((NewsItem)items.elementAt(i)).write(ds);
    
              // The whole list is one record, so it replaces whatever list was saved under this
              // tag before.
              writeRecord( tag, baos.toByteArray() );
        
        } catch (Exception er) 
        {
              Log.main.log("saveNews: " + er.getMessage());
        } finally
        {
                // make sure that it closes properly
                try 
                {
                    recordStore.closeRecordStore();    
                } catch (Exception er) 
                {
                }
        }
    }
    
    public final synchronized Vector loadNews( String tag, int count )
    {
        Log.main.log("getNews(" + tag + ")");
        Vector     items     = null;
        tag  = padTag(tag);
        
        try 
        {   
            int i;
            DataInputStream ds;
            ByteArrayInputStream bais;        
            byte[] d;
            
            recordStore = RecordStore.openRecordStore(
                "YourCraft", 
                true, RecordStore.AUTHMODE_ANY, true
            );
            
            // Without a record the store is closed here and null is returned; the finally block
            // still runs its own close, and any exception from it is swallowed.
            if 
            ( 
                ((d = readRecordData(tag)) == null)
            )
            {
                recordStore.closeRecordStore();
                return null;
            }
            bais = new ByteArrayInputStream(d);
            ds = new DataInputStream(bais);
            items = new Vector();
            
            // read it up!
            for (i = 0; i < count; i++) 
            {
                // The caller must pass how many items were stored. Each one is read as a discarded
                // int followed by a NewsItem(ds) body, so this layout must match what
                // NewsItem.write writes. Running out of data throws, and the items read so far are
                // returned.
                ds.readInt();
                items.addElement(new NewsItem(ds));
            }
        } catch( Exception err ) 
        {
            Log.main.log("getNews: " + err.getMessage());
        } finally
        {
                // make sure that it closes properly
                try 
                {
                    recordStore.closeRecordStore();    
                } catch ( Exception er) 
                {
                }
        }
        return items;
    }
    
    public final synchronized void saveLong( String tag, long val )
    {
        Log.main.log("saveLong(" + tag + ", " + val + ")");
          
        tag  = padTag(tag);
                          
       try 
       {   
            recordStore = RecordStore.openRecordStore(
                "YourCraft", 
                true, RecordStore.AUTHMODE_ANY, true
            );          
            
            // The number is stored as its decimal text, e.g. -42 becomes the bytes of "-42", which
            // loadLong parses back.
            writeRecord(tag, String.valueOf(val).getBytes());
        } 
        catch (Exception er) 
        {
            Log.main.log("saveLong: " + er.getMessage());
        } finally
        {
            // make sure that it closes properly
            try 
            {
                recordStore.closeRecordStore();    
            } catch (Exception er) 
            {   
            }
        }
    }

    /**
     * If the tag is missing, a record with the default is written and the default is returned. A
     * failure also returns the default.
     */
    public final synchronized long loadLong( String tag, long defaultValue )
    {
        Log.main.log("getLong(" + tag + ")");
        long val = defaultValue;
        tag  = padTag(tag);
        
       try 
       {   
            recordStore = RecordStore.openRecordStore(
                "YourCraft", 
                true, RecordStore.AUTHMODE_ANY, true
            );          
            byte[] d;
            
            // saveLong opens the already open store again and closes it once. MIDP counts opens,
            // so the store stays open until this method's own finally. Padding the tag again there
            // leaves the 8-character tag unchanged.
            if ( (d = readRecordData(tag)) != null )
            {
                // A record holding only its tag gives an empty string here, so parseLong throws
                // and the default is returned.
                val = Long.parseLong( new String(d) );   
            }
            else saveLong(tag, defaultValue);
        }
        catch (Exception er) 
        {
            Log.main.log("getLong: " + er.getMessage());
        }
        finally
        {
            // make sure that it closes properly
            try 
            {
                recordStore.closeRecordStore();    
            } catch (Exception er) 
            {
            }
        }
        
        return val;
    }
    
    /**
     * Returns the ID of the record with this tag, adding a record of just the first 8 tag bytes
     * when none exists, or -1 if adding fails. A new record reads back as an empty value until
     * writeRecord fills it.
     */
    private int findOrCreateRecord(String tag)
    {
        int recID = findRecordId(tag);
        byte[] d  = null;
        
        if ( recID == -1 ) 
        {
            // a record with this tag doesn't exist -> make one
            d = tag.getBytes();
            try
            {
                recID = recordStore.addRecord(
                    d, 0, 8
                );
                Log.main.log("record " + tag + " created");
            } catch ( Exception er )
            {   
                recID = -1;
                Log.main.log("failed to create " + tag);
            }
        }
        
        return recID;
    }
    
    /**
     * Scans every ID below getNextRecordID in turn. The first record whose leading 8 bytes decode
     * to the tag wins, and -1 means none matched or the store could not be read.
     */
    private int findRecordId(String tag)
    {
        int    rec_id = -1;
        byte[] data   = new byte[8];
        
       
        try
        {
            int len;
            
            // Record IDs start at 1. Each record is compared on its first 8 bytes. A deleted ID
            // is skipped.
            for ( int i = 1; i < recordStore.getNextRecordID(); i ++ ) try
            {                
                if ( 
                    (len = recordStore.getRecordSize(i)) 
                    > data.length
                )
                {
                    // The buffer only grows, so it can hold any record read later in the scan.
                    data = new byte[len];
                }
                recordStore.getRecord(i, data, 0);
                if ( tag.equals( (new String(data, 0, 8) )) )
                {
                    rec_id = i;
                    break;
                }
            } catch ( InvalidRecordIDException e )
            {
            }
        }
        catch ( Exception er )
        {
            Log.main.log("getRecID("+tag+"): " 
                + er.getMessage());
            rec_id = -1;
        }
        
        if ( rec_id == -1 )
        {
            Log.main.log("getRecID("+tag+"): " 
                + "no record");
        }
        
        return rec_id;
    }
    
    /**
     * Returns the bytes after the 8-byte tag, e.g. a 12-byte record gives a 4-byte array. An
     * unknown tag makes findRecordId return -1, getRecordSize then throws, and null comes back.
     */
    private byte[] readRecordData( String tag )
    {
        byte[] data   = null;
      
        try
        {
            int recordId, len;
            
            recordId = findRecordId( tag );
            
            data = new byte[
                len = recordStore.getRecordSize(recordId)
            ];
            
            recordStore.getRecord(recordId, data, 0);
            
            // read any chunk allocated right after the padding
            byte[] payload = new byte[len - 8];
            
            for (int i = 0; i < len - 8; i ++ )
            {
                payload[i] = data[i + 8];
            }
            
           
            data = payload;
        }
        catch( Exception err )
        {
             data = null;
        }
        
         return data;
    }
    
    /**
     * Builds the full record as tag then payload, and overwrites the record found or created for
     * the tag with setRecord. The free-space check compares the whole new record, not just its
     * growth, with getSizeAvailable. It throws so that the catch below logs and tidies up.
     */
    private void writeRecord( String tag, byte[] payload )
    {
        int    rec_id = -1, len;
        byte[] data   = null;
        byte[] tagBytes;
      
        try
        {
            rec_id = findOrCreateRecord( tag );
            
            tagBytes = tag.getBytes();
            // the record starts with its 8-byte tag, followed by the payload
            data = new byte[payload.length + tagBytes.length];
            // Only the first 8 tag bytes are copied, matching the 8-byte comparison in
            // findRecordId.
            for ( int i = 0; i < 8; i ++ )
            {
                data[i] = tagBytes[i];    
            }
            
            for ( int i = 0; i < payload.length; i ++ )
            {
                data[i + 8] = payload[i];   
            }
            
            if 
            (
                (len = recordStore.getSizeAvailable()) 
                < data.length
            )
            {
                throw new Exception(
                    "file is too big (" + data.length + " vs max = " 
                    + recordStore.getSizeAvailable() + ")"
                );
            }
            recordStore.setRecord(rec_id, data, 0, data.length);
        }
        catch( Exception err )
        {
            Log.main.log("setRec("+tag+"): " 
                + err.getMessage());
            // On a failed write only a record made here (its tag alone) is deleted; an existing
            // one keeps its old value.
            try
            {
                if ( recordStore.getRecordSize(rec_id) == 8 ) recordStore.deleteRecord(rec_id);
            } catch ( Exception xx )
            {
            }
        }
    }
    
    /**
     * Forces every tag to exactly 8 characters: "news" becomes "news____" and "settings1" becomes
     * "settings". Tags that share their first 8 characters therefore address the same record.
     */
    private static String padTag( String tag )
    {
        String buf;
        
        buf = tag;
        
        if ( buf.length() != 8 )
        {
            Log.main.log("validateRec(" + tag + "): "
                + "ill-formed tag");
        }
        
        if ( buf.length() < 8 ) 
            for ( ; buf.length() < 8; buf = buf + "_");
        else
            buf = buf.substring(0, 8);
            
        return buf;
    }
}
