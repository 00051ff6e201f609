import java.util.Vector;

/*
 * Provides access to item properties and the player's value preferences.
 */
public class ItemCatalog {
	
	/**
	 * Each item holds four values: [0] divides the price to give the quantity, [1] scales the
	 * value, [2] is the threshold used in pickItem and [3] is the duration. The last group has
	 * only 4 items.
	 */
	static final float[][][] itemTable = {	//one group of items per row; [3] of each item is its display duration
		{{8, 5, 6,4}, {6, 7, 12,4}, {7, 6, 8,4}, {6, 4, 16,4}, {5, 5, 6,5}},
		{{5, 5, 16,3}, {6, 4, 12,4}, {8, 6, 6,5}, {7, 5, 12,5}, {6, 5, 12,5}},
		{{5, 6, 8,3}, {7, 6, 12,3}, {8, 6, 10,3}, {7, 5, 8,4}, {5, 4, 10,5}},
		{{6, 5, 10,3}, {5, 6, 14,4}, {8, 7, 12,5}, {7, 8, 14,5}}
	};
	float[][] levels; //[0] is price and [1] is market rate preferences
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
	 * @param price negative for low, zero for medium, positive for high price
	 * @param rate negative for low, zero for medium, positive for high rate
	 */
	public void initLevels(int price, int rate){
		levels = new float[4][2];
		// The price maps to 50, 100 or 150, and the rate maps to 0.75, 1.0 or 1.25.
		float rPrice = price < 0 ? 50 : price > 0 ? 150 : 100;
		float rRate = rate < 0 ? 0.75f : rate > 0 ? 1.25f : 1.0f;

		//convert to bytes for saving
		byte[] temp = new byte[24];
		// The stored forms are price/10 and rate*100. A price of 150 gives 15, and a rate of 1.25
		// gives 125.
		short prc = (short)(rPrice * 0.1f);
		short rte = (short)(rRate * 100.0f);
		for(int i = 0; i < 4; i++){
			levels[i][0] = rPrice;
			levels[i][1] = rRate;
			
			//convert to bytes
			temp[((i << 1) + 1) << 1    ] = (byte)((prc << 8) & 0xFF);
			temp[(((i << 1) + 1) << 1) + 1] = (byte)(prc & 0xFF);
			temp[((i << 1) + 2) << 1    ] = (byte)((rte << 8) & 0xFF);
			temp[(((i << 1) + 2) << 1) + 1] = (byte)(rte & 0xFF);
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
				levels[i][0] = ((float)store.getValue(0, (i + 10) * 100)) / 0.1f;
				levels[i][1] = ((float)store.getValue(1, (i + 10) * 100)) / 100.0f;
			}
			ready = true;
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Selects the group with the lowest combined price and rate
	 */
	public void selectCheapest(){
		int sel = 0;
		// The price is weighted by 0.001, so the rate dominates the cost. When two groups tie, the
		// lower index wins.
		float cheapest = levels[sel][0] * 0.001f + levels[sel][1];
		float thisCost;
		for(int i = 1; i < 4; i++){
			thisCost = levels[i][0] * 0.001f + levels[i][1];
			if(thisCost < cheapest){
				sel = i;
				cheapest = thisCost;
			}
		}
		selected = sel;
	}

	public void setSelected(int index){
		selected = index;
	}
	
	/**
	 * Pick a random item id of the selected group (includes both group and specific item),
	 * preferring items that meet their threshold at the current price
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
	
	public int getQuantity(int itemId){
		itemId -= 1001;
		// With a price of 100 and item {8,...}, the quantity is (int)(100/8) = 12.
		return (int) (levels[itemId / 100][0] / itemTable[itemId / 100][itemId % 100][0]);
	}
	
	public int getValue(int itemId){
		itemId -= 1001;
		return (int) (getQuantity(itemId + 1001) * itemTable[itemId / 100][itemId % 100][1] / 4.0f / levels[itemId / 100][1]);
	}
	
	/*
	 * get the item's onscreen display time
	 */
	public int getDuration(int itemId){
		itemId -= 1001;
		return (int) itemTable[itemId / 100][itemId % 100][3];
	}
	
	/*
	 * update price value and schedule saving it
	 */
	public void adjustPrice(int itemId, int direction){
		int t = (itemId - 1001) / 100;
		if(direction != 0){
			// Each step moves the price by 5, which is stored as price/10.
			levels[t][0] += (direction > 0) ? 5.0f : -5.0f;
			store.setValue(0, itemId, (short)(levels[t][0] * 0.1f));
			store.scheduleSave();
		}
	}
	
	/*
	 * update rate value and schedule saving it
	 */
	public void adjustRate(int itemId, int direction){
		int t = (itemId - 1001) / 100;
		if(direction != 0){
			// Each step moves the rate by 0.25, which is stored as rate*100.
			levels[t][1] += (direction > 0) ? 0.25f : -0.25f;
			store.setValue(1, itemId, (short)(levels[t][1] * 100.0f));
			store.scheduleSave();
		}
	}
}
