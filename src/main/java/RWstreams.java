/*
 * Wraps one MIDP record store for saving and reading short strings, each kept as a
 * writeUTF-encoded record. Record 1 is kept as an index slot that is overwritten in place, while
 * every other write appends a new record. Callers open and close the store around each use. Errors
 * are printed to stderr and ignored, so a failed write returns -1 and a failed read returns an
 * empty string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RWstreams
{
  //---------------------------------------------------------------
  //
  //  This application utilizes the Record Management System
  //    to store, and read storage data
  //
  //---------------------------------------------------------------

  private RecordStore rs = null;

  static final String RECORD_STORE = "egg1file";

  public RWstreams()
  {
      // The store is opened, and created if missing, as soon as the object is built.
      openRMS();
  }

  public void openRMS()
  {
    try
    {
      rs = RecordStore.openRecordStore(RECORD_STORE,true);
    }
    catch(Exception e)
    {
      db(e.toString());
    }
  }

  public void closeRMS()
  {
    try
    {
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      db(e.toString());
    }
  }

  public void deleteRMS()
  {
    // The delete is attempted only when the device lists at least one record store.
    if (RecordStore.listRecordStores() != null)
    {
      try
      {
        RecordStore.deleteRecordStore(RECORD_STORE);
      }
      catch(Exception e)
      {
        db(e.toString());
      }
    }
  }

  public int writeRMS(int recIndex, String sData)
  {
     return(writeStream(recIndex,sData));
  }

  // write String type stream
  private int writeStream(int recIndex, String sData)
  {
    int recnm = -1;

    try
    {
      ByteArrayOutputStream strmBytes = new ByteArrayOutputStream();
      DataOutputStream strmDataType = new DataOutputStream(strmBytes);
      strmDataType.writeUTF(sData);
      strmDataType.flush();

      byte[] record = strmBytes.toByteArray();

      // Record 1 is kept for the index: it is added empty first, so no date takes its id.
      if (rs.getNextRecordID() == 1) {
         rs.addRecord(null, 0, 0);
      }
      // Index 1 overwrites the reserved record and returns 1, and any other index appends a record
      // and returns the new id.
      if (recIndex != 1) {
         recnm = rs.addRecord(record, 0, record.length);
      } else {
         rs.setRecord(1,record,0,record.length);
         recnm = 1;
      }
      strmBytes.reset();
      strmBytes.close();
      strmDataType.close();
    }
    catch(Exception e)
    {
      db(e.toString());
    }
    return(recnm);
  }

  // read String type stream
  public String readRMS(int index)
  {
    String outputs = new String();

    try
    {
      // A saved 13-digit millisecond time takes 15 bytes, the 2-byte length plus 13 characters,
      // which fits here. A record too big for the buffer makes getRecord throw, and then the empty
      // string is returned.
      byte[] recData = new byte[32]; // a very very short string
      ByteArrayInputStream strmBytes = new ByteArrayInputStream(recData);
      DataInputStream strmDataType = new DataInputStream(strmBytes);

      rs.getRecord(index, recData, 0);
      // readUTF reads the 2-byte length prefix and then that many bytes from the buffer that
      // getRecord has filled.
      outputs = strmDataType.readUTF();
      System.out.println("UTF#"+index+": " + outputs);

      strmBytes.reset();
      strmBytes.close();
      strmDataType.close();

    }
    catch(Exception e)
    {
      db(e.toString());
    }

    return outputs;
  }

  public void db(String str)
  {
    System.err.println("Msg: " + str);
  }

}
