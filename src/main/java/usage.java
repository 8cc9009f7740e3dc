import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages the records in the RecordStore to keep the UID for the subscriber .
 */
public class usage {

	/**
	 * The RecordStore for the our record 
	 */
	public static RecordStore rs = null;
	public static String uid;

	/**
	 * Loads the uid from the record store.
	 */
	public  usage() {
		openRecStore("UID");
		readRecords();
		closeRecStore();
	}
	/**
	 * Opens the RecordStore with the given name, creating it if needed.
	 * 
	 * 
	 * @param recname
	 */
	public static void openRecStore(String recname) {
		try {
			rs = RecordStore.openRecordStore(recname, false);
		} catch (Exception e) {
			try {
				rs = RecordStore.openRecordStore(recname, true);// If there is no such Record 
			} catch (RecordStoreException error) {}
		}
	}
	/**
	 * Reads the Record from the RecordStore .
	 * 
	 * 
	 */
	public static void readRecords() {
		try {
			byte recData[] = new byte[rs.getRecordSize(1)];
			int len = rs.getRecord(1, recData, 0);
			uid = new String(recData, 0, len,"UTF-8");
		}catch (Exception e){
			uid="ayna";
		}
	}
	/**
	 * Got to close the record at the end of all opperations .
	 */
	public static void closeRecStore(){
		try {
			rs.closeRecordStore();}catch(Exception x){}
	}
	/**
	 * Write string into the record 
	 * 
	 * 
	 * @param ID	ID of the Record.
	 * 
	 * @param rec	the string to write.
	 */
	public static void writeRecord(int ID,String rec) {
		openRecStore("UID");
		try{
			byte[] record = rec.getBytes("UTF-8");
			rs.setRecord(ID, record, 0, record.length);//Update .
		}catch (Exception e){
			try {// adding
				byte[] record = rec.getBytes("UTF-8");
				rs.addRecord(record,0,record.length);
			}catch(Exception x){
				uid="ayna";
			}
		}
		closeRecStore();
	}



}
