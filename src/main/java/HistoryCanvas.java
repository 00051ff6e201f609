/*
 * Shows stored workout history as a list of date and value rows. The constructor loads two
 * parallel short arrays, keys move the index of the top row, and paint walks backwards from that
 * index, so newer records appear above older ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Provides a space to display the workout results
 * onscreen, with the latest record appearing first
 */
public class HistoryCanvas extends Canvas {
	int index = 0;
	int maxIndex;
	WorkoutStore store;
	int kind, variant;
	float scale;
	short[][] data;
	
	public HistoryCanvas(WorkoutStore store, int kind, int variant, float scale) {
		this.store = store;
		this.kind = kind;
		this.variant = variant;
		this.scale = scale;
		data = new short[2][];
		data[0] = store.getValues(2, 3); //get date values
		data[1] = store.getValues(kind, variant); //get real values
		//we want to see the latest entry first
		maxIndex = index = data[0].length - 1;
	}
	
	protected void keyPressed(int keyCode) {
		switch(getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.LEFT:
			// UP and LEFT move toward newer records up to maxIndex; RIGHT and DOWN move toward
			// older ones down to 0.
			index = Math.min(index + 1, maxIndex);
			repaint();
			break;
		case Canvas.RIGHT:
		case Canvas.DOWN:
			index = Math.max(index - 1, 0);
			repaint();
			break;
		default:
		}
	}
	
	public void showNotify(){
		repaint();
	}

	protected void paint(Graphics graphics) {	
		int width = getWidth();
		int height = getHeight();
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, width, height); //clear the screen

		graphics.setColor(0, 0, 0);
		if(data[0].length > 0){
			try{
				int i = index;
				int line = graphics.getFont().getHeight();
				// Stops when the screen is full or the oldest record has been drawn; each row
				// pairs data[0][i] with data[1][i].
				for(int y = 0; y < height && i >= 0; y += line, i--){
					graphics.drawString(DateUtil.formatDate(data[0][i]), 0, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(DateUtil.formatValue(data[1][i], scale), width, y, Graphics.TOP | Graphics.RIGHT);
				}
			}catch(RuntimeException e){
				// If drawing fails, the index and the exception text are shown in place of the
				// rows.
				graphics.drawString(index + "", 0, 20, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(e.toString(), 0, 10, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
