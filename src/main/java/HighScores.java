/*
 * Keeps a ten-entry table of names and scores in two parallel static arrays, loads it from and
 * saves it to one RMS record store, and inserts new scores in descending order. Constructing an
 * instance loads stored scores over the built-in defaults. addScore only changes memory, so
 * saveScores must be called to persist the table. Each record holds up to 8 name bytes followed by
 * five single-digit score bytes.
 */
import javax.microedition.rms.RecordStore;

public final class HighScores {
	private String recordStoreName = "FlippyS60.N";
	/**
	 * names[i] and scores[i] describe the same entry, kept ordered from highest score down; scores
	 * are held as decimal strings.
	 */
	public static String[] names = {"Flippy","Lifty","Shifty","Flaky","Sniffles","Petunia","Nutty","The Mole","Pop","Splendid"};
	public static String[] scores = {"100","90","80","70","60","50","40","30","20","10"};
	
	public HighScores() {
		loadScores();
	}
	
	/**
	 * Returns false when the store cannot be opened without creating it or a read fails; the
	 * defaults stay unless exactly ten records are found.
	 */
	private boolean loadScores() {
		RecordStore mRs = null;
        try {
        	mRs = RecordStore.openRecordStore( recordStoreName, false );
        } catch(Exception e) {
        	
        	return false;
        }
        
        // if RecordStore opens, check number of records
        int numRecords=0;
        try {
        	numRecords = mRs.getNumRecords();
        } catch(Exception e) {
        	
        	return false;
        }
        
        byte[] inputbyte=new byte[14];
        
        if(numRecords==scores.length) {
        	// read them!
        	try {
        		for(int i=0;i<numRecords;i++) {
        			mRs.getRecord(i + 1, inputbyte, 0);
        			names[i]="";
        			// Name bytes below 31, such as the zero padding that saveScores leaves after
        			// short names, are skipped.
        			for(int j=0;j<8;j++) {
        				if(inputbyte[j]>=31) {
        					names[i]+=(char)inputbyte[j];
        				}
        			}
        			// The five digit bytes are joined as text and parsed, e.g. 0, 1, 2, 3, 4 gives
        			// "01234" and then 1234.
        			scores[i]=""+Integer.parseInt(""+inputbyte[8]+inputbyte[9]+inputbyte[10]+inputbyte[11]+inputbyte[12]);
        		}
        	} catch(Exception e) {
        		
        		return false;
        	}
        }
        
        // close the recordstore
        try {
        	mRs.closeRecordStore();
        } catch(Exception e) {
        	
        	return false;
        }
        
        return true;
	}
	
	public final boolean saveScores() {
		// try deleting the recordstore first:
		
		try {
			// Deleting first normally leaves a new empty store, so the addRecord branch runs;
			// setRecord is used only if deletion failed and records remain.
			RecordStore.deleteRecordStore(recordStoreName);
        } catch(Exception e) {
        	
        }
        
		RecordStore mRs = null;
        // first try to open the recordstore
        try {
        	mRs = RecordStore.openRecordStore( recordStoreName, true );
        } catch(Exception e) {
        	
        	return false;
        }
        
        // if RecordStore opens, prepare bytearrays
        byte[][] outputbyte=new byte[scores.length][13];
        for(int i=0;i<scores.length;i++) {
        	// Scores are split into five decimal digits, so they must lie in 0 to 99999, e.g. 1234
        	// becomes 0, 1, 2, 3, 4; names must fit in the first 8 bytes.
        	int numscore=Integer.parseInt(scores[i]);
        	for(int j=0;j<names[i].length();j++) {
        		outputbyte[i][j]=(byte)names[i].charAt(j);
        	}
        	outputbyte[i][8]=(byte)(numscore/10000);
        	numscore=numscore%10000;
        	outputbyte[i][9]=(byte)(numscore/1000);
        	numscore=numscore%1000;
        	outputbyte[i][10]=(byte)(numscore/100);
        	numscore=numscore%100;
        	outputbyte[i][11]=(byte)(numscore/10);
        	numscore=numscore%10;
        	outputbyte[i][12]=(byte)(numscore);
        }
        
        // check number of records
        int numRecords=0;
        try {
        	numRecords = mRs.getNumRecords();
        } catch(Exception e) {
        	
        	return false;
        }
        
        if(numRecords!=0) {
	        // set all records
	        try {
	        	for(int i=0;i<outputbyte.length;i++) {
	        		// Record ids start at 1, so entry i goes to record i + 1.
	        		mRs.setRecord(i+1,outputbyte[i],0,outputbyte[i].length);
	        	}
	        } catch(Exception e) {
	        	try { mRs.closeRecordStore(); } catch(Exception e2) { }
	        	return false;
	        }
        } else {
        	// add records
        	try {
	        	for(int i=0;i<outputbyte.length;i++) {
	        		mRs.addRecord(outputbyte[i],0,outputbyte[i].length);
	        	}
	        } catch(Exception e) {
	        	try { mRs.closeRecordStore(); } catch(Exception e2) { }
	        	return false;
	        }
        }
        
        // close the recordstore
        try {
        	mRs.closeRecordStore();
        } catch(Exception e) {
        	
        	return false;
        }
        
        return true;
	}
	
	public static boolean isHighScore(int testscore) {
		// A score equal to the lowest entry still qualifies, e.g. 10 against the default table.
		if(testscore>=Integer.parseInt(scores[scores.length-1])) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void addScore(String name, int score) {
		// insert new score at end
		scores[scores.length-1] = ""+score;
		names[scores.length-1] = name;

		for (int i = 0; i < scores.length; i++) {
			for (int j = i + 1; j < scores.length; j++) {
				if (Integer.parseInt(scores[i]) < Integer.parseInt(scores[j])) {
					String scoretemp = scores[i];
					scores[i] = scores[j];
					scores[j] = scoretemp;
					
					String nametemp = names[i];
					names[i] = names[j];
					names[j] = nametemp;
				}
			}
		}
	}
}
