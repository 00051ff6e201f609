/*
 * Keeps training settings as game properties, and one record of score values per day in the record
 * store named "workout". A worker thread started by the constructor sleeps until requestSave marks
 * the settings dirty or scheduleSave marks the day's record unsaved, then writes them off the
 * caller's thread. load must run first, since it opens the store, both enumerations and
 * currentKey. Each record starts with a two-byte date key. filteredRecords finds one day through
 * matches, sortedRecords lists every day in key order through compare, and buffer holds the
 * current day between reads, writes and flushes.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class WorkoutStore implements Runnable, RecordFilter, RecordComparator {
	
	Hashtable values;

	
	/**
	 * -1 after load when the property is missing, and 0 before load and after reset.
	 */
	public int weeklyCount = 0;
	
	public int dailyMinutes = 0;

	public long elapsedToday = 0;

	public short leftDate;
	
	public String userName;
	
	Game game;

	/**
	 * The run loop continues only while this is the thread running it, so reset clears it to end
	 * the loop.
	 */
	private Thread worker;

	/**
	 * Set by requestSave when the settings properties need writing.
	 */
	private boolean dirty = false;
	
	/**
	 * Guards currentKey, store writes and both enumerations, which the worker and the caller's
	 * thread both use. The object's own monitor is kept for wait and notify.
	 */
	Object lock = new Object();
	
	private boolean began = false;
	
	RecordStore store;
	
	RecordEnumeration sortedRecords, filteredRecords;
	
	/**
	 * Date key that the filter compares against. It changes only together with
	 * filteredRecords.rebuild, so the enumeration reflects it.
	 */
	private byte[] currentKey;

	// Current day's record: bytes 0-1 hold the date key, the rest are score slots
	byte[] buffer = null;
	
	/**
	 * Store id of today's record, set when loadRecord finds or adds it.
	 */
	int recordId;
	
	/**
	 * False after scheduleSave until the worker flushes buffer.
	 */
	private boolean saved = true;

	public WorkoutStore(Game game) {
		values = new Hashtable();
		this.game = game;
		
		worker = new Thread(this);
		worker.start();
	}
	
	public void run() {
		while(Thread.currentThread() == worker) {
			if(dirty) {
				// Cleared before the writes, so a save requested during them gets its own pass.
				dirty = false;
				game.setProperty("name", userName, false);
				game.setProperty("timesWeekly", String.valueOf(weeklyCount), false);
				game.setProperty("durDaily", String.valueOf(dailyMinutes), false);
				game.setProperty("timeLeftThisDay", String.valueOf(elapsedToday), false);
				game.setProperty("timeLeftDate", String.valueOf(leftDate), false);
				game.setProperty("beganTraining", began ? "true" : null, true);
			}
			
			if(!saved) {
				// Set before the write, so a save scheduled during it gets its own pass.
				saved = true;
				flushRecord();
			}
			// Sleeps until requestSave or scheduleSave notifies with work pending. reset's
			// interrupt also ends the wait, and the loop test then stops the thread.
			try {
				synchronized(this) {
					while (!dirty && saved) wait();
				}
			} catch (InterruptedException ex) { }
		}
	}

	public boolean matches(byte[] record) {
		// A record belongs to the current day when its first two bytes equal currentKey.
		return currentKey[0] == record[0] && currentKey[1] == record[1];
	}

	public int compare(byte[] r1, byte[] r2) {
		// The low byte is masked, as in getValue, so that it cannot sign-extend over the high byte.
		short t1 = (short)((r1[0]<<8) | r1[1] & 0xff);
		short t2 = (short)((r2[0]<<8) | r2[1] & 0xff);
		
		// Bytes 0x01 and 0x80 give key 384, and lower keys precede higher ones, so sortedRecords
		// runs from the lowest date key to the highest.
		if(t1 < t2) {
			return RecordComparator.PRECEDES;
		} else if(t1 > t2) {
			return RecordComparator.FOLLOWS;
		} else {
			return RecordComparator.EQUIVALENT;
		}
	}
	
	public void requestSave() {
		// The flag is set before notify, so the worker's wait loop finds work whether or not it
		// was already waiting.
		this.dirty = true;
		synchronized (this) { notify(); }
	}

	public synchronized void recordTrainedDay() {
		int[] days;
		try {
			// A missing or unparseable "trained" property counts as no days.
			days = DateUtil.parseInts(DateUtil.split(';', game.getProperty("trained")));
		} catch (Exception e) {
			days = new int[0];
		}
		
		short date = DateUtil.today();
		
		// When today is already last in the list there is nothing to add, so calling twice on one
		// day stores today once.
		if(days.length > 0 && days[days.length-1] == date) {
			return;
		}
		
		// Keeps at most six earlier days, so the list holds seven including today. With 7 stored,
		// startIndex 1 drops the oldest; with 4 stored, all of them stay.
		int startIndex = days.length >= 7 ? days.length-6 : 0;

		String string = "";
		for(int i=startIndex; i<days.length; i++) {
			string += days[i]+";";
		}
		// Each earlier day gets a trailing semicolon, giving "a;b;c" with today last.
		string += date;
		
		game.setProperty("trained", string, true);
	}

	public void setRecordData(byte[] record) {
		// The caller's array itself becomes buffer, with today's key written into its first two
		// bytes. scheduleSave then writes it to the store.
		byte[] today = DateUtil.todayBytes();
		record[0] = today[0];
		record[1] = today[1];
		buffer = record;
	}

	public boolean isTrained() {
		try {
			short[] trained = DateUtil.parseShorts(DateUtil.split(';', game.getProperty("trained")));
			short date = DateUtil.today();

			// Linear scan; a missing or malformed property also reads as not trained.
			for(int i=0; i<trained.length; i++) {
				if(trained[i] == date) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public short[] getTrainedDays() {
		try {
			return DateUtil.parseShorts(DateUtil.split(';', game.getProperty("trained")));
		} catch (Exception e) {
			return new short[0];
		}
	}

	// Byte offset of a score slot within a day's record
	private int recordOffset(int kind, int variant) {
		// Kind 2 maps variant 3 to slot 0 and any other variant v to slot v+9. Other kinds use
		// variant/100 as rep, so kind 0 with variant 1000 gives slot 1, byte offset 2, the first
		// after the date key.
		if (kind == 2) {
			variant = variant == 3 ? 0 : variant + 9;
		} else {
			// For kind 1 and variant 1100, rep 11 gives slot 2+1+1 = 4, which is byte offset 8.
			int rep = variant / 100;
			variant = (rep - 10) * 2 + 1 + kind;
		}

		return variant * 2;
	}
	
	public boolean isBeganTraining() {
		return began;
	}

	public void setBeganTraining(boolean began) {
		this.began = began;
	}

	public void setValue(int kind, int variant, short score) {
		// Makes buffer today's record first, flushing a previous day's buffer if the date has
		// changed.
		loadRecord();
		
		int offset = recordOffset(kind, variant);
		// Writes the score big-endian into two bytes, and an offset outside the buffer is ignored.
		// The change stays in memory until scheduleSave.
		try {
			buffer[offset] = (byte)(score>>8);
			buffer[offset+1] = (byte)score;
		} catch (RuntimeException e) { }
	}
	
	public void scheduleSave() {
		// The flag is cleared before notify, so the worker's wait loop finds the pending flush.
		saved = false;
		synchronized (this) { notify(); }
	}
	
	private void flushRecord() {
		synchronized(lock) {
			// buffer may belong to a different day than the last lookup, so the filter key follows
			// it and rebuild re-runs the filter.
			if(currentKey[0] != buffer[0] ||
			   currentKey[1] != buffer[1]) {
				currentKey[0] = buffer[0];
				currentKey[1] = buffer[1];
				filteredRecords.rebuild();
			}
			
			filteredRecords.reset();
			try {
				// An existing record for that day is overwritten; otherwise a new record is added.
				// Store errors are shown as an alert, not thrown.
				if(filteredRecords.numRecords() > 0) {
					int nextRecordId = filteredRecords.nextRecordId();
					filteredRecords.hasNextElement();
					store.setRecord(nextRecordId, buffer, 0, buffer.length);
				} else {
					store.addRecord(buffer, 0, buffer.length);
				}
			} catch (RecordStoreException e) {
				game.showAlert(new Alert("11:47:33",
								  e.toString()+"\n"+e.getMessage(), null,
								  AlertType.ALARM));
			}
		}
	}

	public short getValue(int kind, int variant) {
		loadRecord();
		
		int offset = recordOffset(kind, variant);

		// Reads the big-endian slot written by setValue, masking the low byte so that it does not
		// sign-extend.
		return (short)(buffer[offset]<<8 |
					   buffer[offset+1] & 0xff);
	}

	public short[] getValues(int kind, int variant) {
		synchronized(lock) {
			try {
				sortedRecords.reset();
				// One value per stored day, in ascending date-key order. On a store error an alert
				// is shown and the result is empty.
				short[] out = new short[sortedRecords.numRecords()];
				int offset = recordOffset(kind, variant);
				
				for(int i=0; i<out.length; i++) {
					byte[] record = sortedRecords.nextRecord();
					out[i] = (short)(record[offset]<<8 |
									 record[offset+1] & 0xff);
				}
				return out;
			} catch (RecordStoreException e) {
				game.showAlert(new Alert("17:36:56",
								  e.toString()+"\n"+e.getMessage(), null,
								  AlertType.ALARM));
				return new short[0];
			}
		}
	}
	
	private void loadRecord() {
		try {
			byte[] today = DateUtil.todayBytes();
			
			// Fast path: buffer already holds today, so there is nothing to read.
			if(buffer != null &&
			   today[0] == buffer[0] &&
			   today[1] == buffer[1]) {
				return;
			}
			
			// The date has changed, so the previous day's values are written before buffer is
			// replaced.
			if(buffer != null) {
				flushRecord();
			}

			synchronized(lock) {
				try {
					if(currentKey[0] != today[0] ||
					   currentKey[1] != today[1]) {
						currentKey[0] = today[0];
						currentKey[1] = today[1];
						filteredRecords.rebuild();
					}
					
					filteredRecords.reset();
					// When nothing matches, the thrown exception sends control to the catch below,
					// the same path as a failed read.
					if(filteredRecords.numRecords() > 0) {
						recordId = filteredRecords.nextRecordId();
						buffer = store.getRecord(recordId);
						filteredRecords.hasNextElement();
					} else {
						throw new RecordStoreNotFoundException();
					}
				} catch (RecordStoreException e) {
					// No record for today yet: start one from the previous record's data
					try {
						// A new day's record starts as a copy of the last record in date order,
						// falling back to zeros.
						buffer = new byte[24];
						// Stepping forward to the end finds the last one on every host.
						byte[] old = null;
						sortedRecords.reset();
						while(sortedRecords.hasNextElement()) {
							old = sortedRecords.nextRecord();
						}
						if(old != null) {
							System.arraycopy(old, 0, buffer, 0, old.length);
						}
						// The copied date key is overwritten with today's, and the new record's id
						// becomes recordId.
						buffer[0] = today[0];
						buffer[1] = today[1];
						recordId = store.addRecord(buffer, 0, buffer.length);
					} catch (Exception e2) { }
				}
			}
		} catch (RuntimeException e) { }
	}
	
	public void load() {
		try {
			String count = game.getProperty("timesWeekly");
			// Missing settings read as -1, which the screens show as their first row. A malformed
			// number ends parsing there and leaves the later fields as they were.
			weeklyCount = count == null ? -1 : Integer.parseInt(count);
			count = game.getProperty("durDaily");
			dailyMinutes = count == null ? -1 : Integer.parseInt(count);
			count = game.getProperty("timeLeftThisDay");
			elapsedToday = count == null ? 0 : Long.parseLong(count);
			count = game.getProperty("timeLeftDate");
			leftDate = count == null ? 0 : Short.parseShort(count);
		} catch (NumberFormatException e) { }
		// began is true whenever the property exists, whatever its value.
		began = game.getProperty("beganTraining") != null;
		userName = game.getProperty("name");
		
		currentKey = DateUtil.todayBytes();
		
		try {
			// true creates the store if it is absent. Both enumerations are kept updated, so later
			// adds and sets appear without a rebuild. On any store error these fields stay null.
			store = RecordStore.openRecordStore("workout", true);
			filteredRecords = store.enumerateRecords(this, null, true);
			sortedRecords = store.enumerateRecords(null, this, true);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}
	
	public void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) { }
	}

	public void reset() {
		// Clearing worker makes the run loop's test fail, and the local variable keeps the thread
		// so it can still be interrupted.
		Thread stopped = worker;
		worker = null;
		// Wakes the worker from its wait, so its loop sees that it is stopped
		stopped.interrupt();
		// The enumerations are dropped before the store is closed and deleted.
		filteredRecords = null;
		sortedRecords = null;
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) { }
		
		try {
			RecordStore.deleteRecordStore("workout");
		} catch (RecordStoreException e) { }
		
		// Each property is cleared on its own, so a failure on one does not skip the rest, and
		// only the last call passes true. Fields go back to 0, not the -1 that load gives for a
		// missing property.
		try {
			game.setProperty("durDaily", null, false);
		} catch (Exception e) { }
		dailyMinutes = 0;
		
		try {
			game.setProperty("timesWeekly", null, false);
		} catch (Exception e) { }
		weeklyCount = 0;
		
		try {
			game.setProperty("timeLeftThisDay", null, false);
		} catch (Exception e) { }
		elapsedToday = 0;
		
		try {
			game.setProperty("timeLeftDate", null, false);
		} catch (Exception e) { }
		leftDate = 0;
		
		try {
			game.setProperty("beganTraining", null, false);
		} catch (Exception e) { }
		began = false;
		
		try {
			game.setProperty("trained", null, false);
		} catch (Exception e) { }
		
		try {
			game.setProperty("name", null, true);
		} catch (Exception e) { }
		userName = null;
	}
}
