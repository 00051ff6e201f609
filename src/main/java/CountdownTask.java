import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Ticks once per scheduled period and shows the remaining time, treating each tick as one second.
 * When time runs out it stops its timer, opens the speed picker and plays a tone. It stops the
 * timer, not only itself, as a host's timer may put a running task back after it cancels; and
 * first, so a tone that fails on a host without sound does not leave it ticking.
 */
class CountdownTask extends TimerTask {

	StudyController owner;
	
	int totalSeconds = 0;
	
	int elapsed = 0;
	
	public CountdownTask(StudyController owner, int totalSeconds) {
		this.owner = owner;
		this.totalSeconds = totalSeconds;
		this.elapsed = 0;
	}
	
	public void run() {
		elapsed++;
		
		owner.timeItem.setText(DateUtil.
			formatTime((totalSeconds - elapsed)*1000));
		
		if(elapsed >= totalSeconds) {
			owner.timer.cancel();
			owner.showSpeedPicker();

			try {
				// Plays note 69 for 1000 ms at volume 100.
				Manager.playTone(69, 1000, 100);
			} catch (MediaException e) { }
		}
	}
}
