/*
 * Keeps sound, vibration, level and three text values in the record store "Opzioni". Every read or
 * write opens the store, filling in defaults on first use, then does one record access and closes
 * it again. On success no handle stays open between calls. Records 1 to 3 hold one byte each, and
 * records 4 to 6 hold strings reached through textRecordBase plus an index of 0 to 2.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class OptionsStore {

   private final int soundRecord;
   private final int vibrationRecord;
   private final int levelRecord;
   private final int textRecordBase = 4;
   private final byte[] levelCodes;
   private RecordStore recordStore;

   OptionsStore() {
      this.soundRecord = 1;
      this.vibrationRecord = 2;
      this.levelRecord = 3;
      // Shared code table: indices 0 and 1 give the off and on bytes, and indices 2 to 4 give
      // levels 0 to 2.
      this.levelCodes = new byte[]{70, 86, 70, 78, 68};
      this.recordStore = null;
   }

   private void openStore() throws RecordStoreException {
      if (this.recordStore == null) {
         this.recordStore = RecordStore.openRecordStore("Opzioni", true);
      }

      // First run: sound, vibration and level flags, then three text records
      if (this.recordStore.getNumRecords() == 0) {
         byte[] onData = new byte[]{86};
         this.recordStore.addRecord(onData, 0, 1);
         this.recordStore.addRecord(onData, 0, 1);
         byte[] levelData = new byte[]{70};
         this.recordStore.addRecord(levelData, 0, 1);
         String defaultRecord = "0.0.0";
         System.out.println("pp:" + defaultRecord);
         this.recordStore.addRecord(defaultRecord.getBytes(), 0, defaultRecord.length());
         this.recordStore.addRecord(defaultRecord.getBytes(), 0, defaultRecord.length());
         this.recordStore.addRecord(defaultRecord.getBytes(), 0, defaultRecord.length());
      }

   }

   private void closeStore() throws RecordStoreException {
      if (this.recordStore != null) {
         this.recordStore.closeRecordStore();
         this.recordStore = null;
      }

   }

   boolean isSoundOn() {
      try {
         // Only byte 86 counts as on, and any failure to open or read reports off.
         return this.readByte(this.soundRecord) == 86;
      } catch (Exception ex) {
         return false;
      }
   }

   boolean isVibrationOn() {
      try {
         return this.readByte(this.vibrationRecord) == 86;
      } catch (Exception ex) {
         return false;
      }
   }

   short getLevel() {
      try {
         byte levelByte = this.readByte(this.levelRecord);
         // This is the inverse of setLevel: 70 is level 0, 78 is level 1 and any other byte is
         // level 2. Any failure falls back to 0.
         return levelByte == 70 ? (short) 0 : (levelByte == 78 ? (short) 1 : 2);
      } catch (Exception ex) {
         return 0;
      }
   }

   String readString(int index) throws RecordStoreException {
      this.openStore();
      byte[] data = this.recordStore.getRecord(textRecordBase + index);
      this.closeStore();
      return new String(data);
   }

   void setSoundOn(boolean sound) {
      int index = 0;
      if (sound) {
         index = 1;
      }
      try {
         this.writeByte(this.soundRecord, this.levelCodes[index]);
      } catch (Exception ex) {
         ;
      }
   }

   void setVibrationOn(boolean vibration) {
      int index = 0;
      if (vibration) {
         index = 1;
      }
      try {
         this.writeByte(this.vibrationRecord, this.levelCodes[index]);
      } catch (Exception ex) {
         ;
      }
   }

   void setLevel(int value) {
      try {
         // A value of 1 picks levelCodes[3] = 78, which getLevel reads back as 1. A value above 2
         // throws inside the try, and nothing is written.
         this.writeByte(this.levelRecord, this.levelCodes[value + 2]);
      } catch (Exception ex) {
         ;
      }
   }

   void writeString(int index, String str) throws RecordStoreException {
      this.openStore();
      this.recordStore.setRecord(textRecordBase + index, str.getBytes(), 0, str.length());
      this.closeStore();
   }

   private void writeByte(int recordID, byte value) throws RecordStoreException {
      byte[] data = new byte[1];
      data[0] = value;
      this.openStore();
      this.recordStore.setRecord(recordID, data, 0, 1);
      this.closeStore();
   }

   private byte readByte(int recordID) throws RecordStoreException {
      this.openStore();
      byte[] data = this.recordStore.getRecord(recordID);
      this.closeStore();
      return data[0];
   }
}
