import java.util.Vector;

/*
 * Provides access to exercise properties and the user's intensity and speed levels.
 */
public class ItemCatalog {
	
	/**
	 * Each item holds four values: [0] divides the intensity to give the repetitions, [1] scales
	 * the seconds, [2] is the threshold used in pickItem and [3] is the number of sets. The last
	 * group has only 4 items.
	 */
	static final float[][][] itemTable = {	//one group of items per row; [3] of each item is its number of sets
		{{8, 5, 6,4}, {6, 7, 12,4}, {7, 6, 8,4}, {6, 4, 16,4}, {5, 5, 6,5}},
		{{5, 5, 16,3}, {6, 4, 12,4}, {8, 6, 6,5}, {7, 5, 12,5}, {6, 5, 12,5}},
		{{5, 6, 8,3}, {7, 6, 12,3}, {8, 6, 10,3}, {7, 5, 8,4}, {5, 4, 10,5}},
		{{6, 5, 10,3}, {5, 6, 14,4}, {8, 7, 12,5}, {7, 8, 14,5}}
	};
	float[][] levels; //[0] is intensity and [1] is speed
	WorkoutStore store;
	Game game;
	boolean ready;
	int selected;

	public ItemCatalog(Game game, WorkoutStore store){
		this.game = game;
		ready = false;
		this.store = store;
	}
	
	/*
	 * Returns false if the levels have not been initialized
	 */
	public boolean isReady(){
		return ready;
	}
	
	/**
	 * set the levels of all item groups from the chosen settings and store them
	 * @param intensity negative for low, zero for medium, positive for high intensity
	 * @param speed negative for low, zero for medium, positive for high speed
	 */
	public void initLevels(int intensity, int speed){
		levels = new float[4][2];
		// The intensity maps to 50, 100 or 150, and the speed maps to 0.75, 1.0 or 1.25.
		float intensityLevel = intensity < 0 ? 50 : intensity > 0 ? 150 : 100;
		float speedLevel = speed < 0 ? 0.75f : speed > 0 ? 1.25f : 1.0f;

		//convert to bytes for saving
		byte[] temp = new byte[24];
		// The stored forms are intensity/10 and speed*100. An intensity of 150 gives 15, and a
		// speed of 1.25 gives 125.
		short storedIntensity = (short)(intensityLevel * 0.1f);
		short storedSpeed = (short)(speedLevel * 100.0f);
		for(int i = 0; i < 4; i++){
			levels[i][0] = intensityLevel;
			levels[i][1] = speedLevel;
			
			//convert to bytes
			temp[((i << 1) + 1) << 1    ] = (byte)((storedIntensity << 8) & 0xFF);
			temp[(((i << 1) + 1) << 1) + 1] = (byte)(storedIntensity & 0xFF);
			temp[((i << 1) + 2) << 1    ] = (byte)((storedSpeed << 8) & 0xFF);
			temp[(((i << 1) + 2) << 1) + 1] = (byte)(storedSpeed & 0xFF);
		}
		//commit data to storage and also update current state
		store.setRecordData(temp);
		store.setBeganTraining(true);
		store.requestSave();
		store.scheduleSave();

		ready = true;
	}
	
	/**
	 * read the stored stats from persistent storage
	 */
	public boolean loadStats(){
		if (!store.isBeganTraining()) return false;
		
		try{
			levels = new float[4][2];
			for(int i = 0; i < 4; i++){
				// This reverses the stored forms, with 15 becoming 150 and 125 becoming 1.25. Each
				// group is read under key (i+10)*100.
				levels[i][0] = store.getValue(0, (i + 10) * 100) / 0.1f;
				levels[i][1] = store.getValue(1, (i + 10) * 100) / 100.0f;
			}
			ready = true;
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Selects the group with the lowest combined intensity and speed
	 */
	public void selectLowestLevel(){
		int sel = 0;
		// The intensity is weighted by 0.001, so the speed dominates the cost. When two groups tie,
		// the lower index wins.
		float lowestCost = levels[sel][0] * 0.001f + levels[sel][1];
		float thisCost;
		for(int i = 1; i < 4; i++){
			thisCost = levels[i][0] * 0.001f + levels[i][1];
			if(thisCost < lowestCost){
				sel = i;
				lowestCost = thisCost;
			}
		}
		selected = sel;
	}

	public void setSelected(int index){
		selected = index;
	}
	
	/**
	 * Pick a random item id of the selected group (includes both group and specific item),
	 * preferring items that meet their threshold at the current intensity
	 */
	public int pickItem(){
		Vector buffer = new Vector();
		float[][] subtable = itemTable[selected]; 
		for(int e = 0; e < subtable.length; e++){
			// Item IDs are 1001 + 100*group + index. For example, group 2, item 3 gives 1204.
			if(levels[selected][0] / subtable[e][0] >= subtable[e][2]) buffer.addElement(new Integer(1001 + 100 * selected + e));
		}
		if(buffer.size() == 0){
			for(int e = 0; e < subtable.length; e++){
				buffer.addElement(new Integer(1001 + 100 * selected + e));
			}
		}
		
		// The argument is size-1, and randomInt includes it, so every element can be drawn.
		return ((Integer) buffer.elementAt(Game.randomInt(buffer.size() - 1))).intValue();
	}
	
	public int getRepetitions(int itemId){
		itemId -= 1001;
		// With an intensity of 100 and item {8,...}, the repetitions are (int)(100/8) = 12.
		return (int) (levels[itemId / 100][0] / itemTable[itemId / 100][itemId % 100][0]);
	}
	
	public int getSeconds(int itemId){
		itemId -= 1001;
		return (int) (getRepetitions(itemId + 1001) * itemTable[itemId / 100][itemId % 100][1] / 4.0f / levels[itemId / 100][1]);
	}
	
	/*
	 * get the item's number of sets
	 */
	public int getSets(int itemId){
		itemId -= 1001;
		return (int) itemTable[itemId / 100][itemId % 100][3];
	}
	
	/*
	 * update intensity value and schedule saving it
	 */
	public void adjustIntensity(int itemId, int direction){
		int t = (itemId - 1001) / 100;
		if(direction != 0){
			// Each step moves the intensity by 5, which is stored as intensity/10.
			levels[t][0] += (direction > 0) ? 5.0f : -5.0f;
			store.setValue(0, itemId, (short)(levels[t][0] * 0.1f));
			store.scheduleSave();
		}
	}
	
	/*
	 * update speed value and schedule saving it
	 */
	public void adjustSpeed(int itemId, int direction){
		int t = (itemId - 1001) / 100;
		if(direction != 0){
			// Each step moves the speed by 0.25, which is stored as speed*100.
			levels[t][1] += (direction > 0) ? 0.25f : -0.25f;
			store.setValue(1, itemId, (short)(levels[t][1] * 100.0f));
			store.scheduleSave();
		}
	}
}
