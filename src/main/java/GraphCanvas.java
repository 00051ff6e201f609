/*
 * Plots one stored series against a second series that serves as the horizontal axis, one short
 * window at a time. The constructor reads both series and builds the first window. Key presses
 * move the position, call loadWindow and repaint. When a window holds fewer than two points, paint
 * shows a text message instead and scrolls it with a repaint thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GraphCanvas extends Canvas implements Runnable {
	WorkoutStore store;
	/**
	 * Row 0 of samples and window holds the horizontal values and row 1 the plotted ones; window
	 * is the slice that paint draws.
	 */
	short[][] window, samples;
	int kind, variant, position, pointCount, minPosition;
	float scale;
	Game strings;
	float maxX, maxY;
	
	protected final int graphPadding = 10;
	private int overflowWidth;
	private int scrollTick = 0;
	private boolean scrollForward = true;
	Thread scrollThread = null;
	
	/**
	 * Ends the window at the sample right places before the last one and walks back while each
	 * horizontal value is at most 10 below the end value. Example: with 20 samples and right 1 the
	 * end index is 18; row 0 values 5, 12, 14, 16 at indices 15 to 18 keep indices 16 to 18, since
	 * 16 - 5 exceeds 10.
	 */
	public void loadWindow(int right) {
		try {
			int left = 0;
			right = samples[0].length - right - 1;
			// A position at or past the start of the series, and any empty series, gives a window
			// with no points, which paint shows as the message.
			if( right < 0 ) {
				window = new short[1][0];
				return;
			}
			
			short last = samples[0][right];
					
			left = right;
			for( int i = right; i >= 0; i-- ) {
				if( last - samples[0][i] <= 10 )
					left = i;
				else
					break;
			}
				
			window = new short[2][right-left+1];
			int t = 0;
			maxY = 0.0F;
			maxX = 0.0F;
			
			for( int i = left; i <= right; i++ ) {
				short val = samples[0][i];
				maxX = Math.max(maxX, val);
				window[0][t] = val;
				val = samples[1][i];
				maxY = Math.max(maxY, val);
				window[1][t] = val;
				
				t++;
			}
		} catch( RuntimeException e ) {
		}
	}
	
	public GraphCanvas(WorkoutStore store, int kind, int variant, float scale, Game strings) {
		samples = new short[2][];
		samples[0] = store.getValues(2, 3);
		samples[1] = store.getValues(kind, variant);		
		pointCount = samples[0].length;
		this.store = store;
		this.kind = kind;
		this.variant = variant;
		
		position = minPosition = 0;
		loadWindow(position);
		
		this.scale = scale;
		this.strings = strings;
	}
	
	protected void keyPressed(int keyCode) {
		switch( getGameAction(keyCode) ) {
		case Canvas.UP:
		case Canvas.LEFT:
			// Up or left steps toward newer samples, stopping at minPosition.
			position = Math.max(position-1, minPosition);
			loadWindow(position);
			repaint();
		break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			// Down or right steps toward older samples; at pointCount the window becomes empty.
			position = Math.min(position+1, pointCount);
			loadWindow(position);
			repaint();
		break;
		}
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		
		g.setColor(0xff,0xff,0xff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x00,0x00,0x00);
		
		if( window[0].length > 1 ) {
			int graphWidth, graphHeight;
			int boxWidth, boxHeight;
			Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
						
			// The label column is as wide as the largest value label plus 2 pixels; the bottom
			// strip is one text line plus 3 pixels for the dates.
			boxWidth = f.stringWidth(DateUtil.formatFloat(maxY*scale))+2;
			boxHeight = 2+f.getHeight()+1;
			graphWidth = width - boxWidth;
			graphHeight = height - boxHeight;
			
			g.drawString(DateUtil.formatFloat(maxY*scale), boxWidth-2, 0, g.TOP | g.RIGHT);
			g.drawLine(boxWidth-2, 0, boxWidth, 0);
		
			g.drawString(DateUtil.formatFloat(maxY/2.0F*scale), boxWidth-2, graphHeight/2-f.getHeight()/2, g.TOP | g.RIGHT);
			g.drawLine(boxWidth-2, graphHeight/2, boxWidth, graphHeight/2);
		
			g.drawString("0", boxWidth-2, graphHeight, g.BOTTOM | g.RIGHT);
			g.drawLine(boxWidth-2, graphHeight, boxWidth, graphHeight);
	
			g.drawLine(boxWidth, 0, boxWidth, graphHeight);
			g.drawLine(boxWidth, graphHeight, width, graphHeight);
			
			try {
				int timeSpan = window[0][window[0].length-1]-window[0][0]; 
				// x_scale is pixels per horizontal unit with 8 fraction bits, so tick i sits at
				// (x_scale*i) >> 8. Example: graphWidth 100 and timeSpan 10 give 2560, and tick 3
				// sits 30 pixels right of the axis. A zero span throws here and the catch leaves
				// only the axes drawn.
				int x_scale = (graphWidth << 8)/timeSpan;
				g.drawLine(boxWidth, graphHeight, boxWidth, graphHeight+2);
			
				for( int i = 1; i < timeSpan; i++ )
					g.drawLine(boxWidth + ((x_scale*i) >> 8), graphHeight, boxWidth + ((x_scale*i) >> 8), graphHeight+2);
		
				g.drawString(DateUtil.formatDate(window[0][0]), boxWidth, height, g.LEFT | g.BOTTOM);
				g.drawString(DateUtil.formatDate(window[0][window[0].length-1]), width, height, g.RIGHT | g.BOTTOM);
				
				short first_time = window[0][0];
				// maxY maps to the top edge and zero maps to the horizontal axis.
				float last_x = boxWidth,
					last_y = graphHeight - graphHeight/maxY * window[1][0];
					
				for( int i = 1; i < window[0].length; i++ ) {
					float oX = boxWidth + (float)graphWidth/timeSpan*(window[0][i]-first_time);
					float oY = graphHeight - graphHeight/maxY * window[1][i];
					
					g.drawLine((int)last_x, (int)last_y, (int)oX, (int)oY);
					last_x = oX;
					last_y = oY;
				}
			} catch( RuntimeException e ) {
			}       
		} else {	
			Font f = g.getFont();
			String str = strings.getString(420);

			// Each paint call moves the wide message by one pixel, so any repaint advances it, not
			// only the thread's.
			if( f.stringWidth(str) > width ) {
				overflowWidth = (f.stringWidth(str)-width);

				if (scrollThread == null) {
					scrollThread = new Thread(this);
					scrollThread.start();
				}
			
				// Starting forward at 0, scrollTick drops to -1 and turns, then climbs past
				// overflowWidth and turns back.
				if (!scrollForward) {
					if (++scrollTick > overflowWidth)
						scrollForward = !scrollForward;
				} else {
					if (--scrollTick < 0)
						scrollForward = !scrollForward;
				}
			
				g.drawString(str, -(scrollTick), height/2, g.BASELINE | g.LEFT);
			} else {
				g.drawString(strings.getString(420), width/2, height/2, g.BASELINE | g.HCENTER );
			}
		}
	}
	
	/**
	 * Runs only while this thread is the one stored in scrollThread, so clearing that field ends
	 * it within one sleep.
	 */
	public void run() { 
		while (Thread.currentThread() == scrollThread) {
			repaint();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
	}
	
	/**
	 * The next paint of a wide message after the canvas is shown again starts a new thread.
	 */
	public void hideNotify() {
		scrollThread = null;
	}   
}
