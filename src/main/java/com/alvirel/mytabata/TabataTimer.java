/*
 * Runs a Tabata session on the activity's screen: a Handler reposts a Runnable each second, which
 * works out whole seconds since startTime and counts down a ready phase, then alternating go and
 * rest phases, until both counters reach SETS. Each tick updates the label and time views, the
 * layout colours, the circle display and the sound cues. click() is the user's entry point: the
 * first tap starts, later taps pause or resume, and a tap after the end resets. Each phase change
 * sets startTime to now, so elapsed time is counted per phase. Pause and resume shift startTime by
 * the paused span.
 */
package com.alvirel.mytabata;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabataTimer {

	private Activity myTabata;
	/**
	 * Milliseconds between ticks of startTimer.
	 */
	private static final int REFRESH_RATE = 1000;
	public TextView ttv;
	private TextView ltv;
	private int SETS = 8;
	private int GO_TIME = 20;
	private int REST_TIME = 10;
	private int READY_TIME = 5;
	/**
	 * Counts of finished go phases and finished ready or rest phases; the session ends once both
	 * reach SETS.
	 */
	private int goCount = 0;
	private int restCount = 0;
	private int goColour = -1;
	private int restColour = -1;
	private int goTextColour = -1;
	private int restTextColour = -1;
	private long startTime = 0;
	private long pauseTime = 0;
	private int elapsedTime = 0;
	private int displayTime = 0;
	private boolean done = false;
	private boolean started = false;
	private boolean paused = false;
	private boolean go = false;
	/**
	 * True on entering a phase, so that phase's colours and opening sound are applied on its first
	 * tick only.
	 */
	private boolean setColour = true;
	private String text;
	private Handler mHandler = new Handler();
	private LinearLayout ll;
	public DrawCircle drawCircle;
	private Smiley smiley;
	private boolean homeScreen = true;
	private SoundPool spool;
	private int readySoundId;
	private int doneSoundId;
	private int goSoundId;
	private int stopSoundId;
	private float volume;
	private boolean soundOn = true;
	private boolean pauseEnabled = true;
	
	private int defaultBackColour;
	private int defaultTextColour;
	

	public TabataTimer(Activity myTabata) {
		this.myTabata = myTabata;
		initialseTextViewsAndLayout();
		drawCircle = new DrawCircle(myTabata, SETS);
		smiley = new Smiley();
		text = "";
		
		initialiseMusicPlayer();
		initialiseSounds();
		
		// These hold resource ids, resolved with getColor each time they are drawn.
		defaultBackColour = R.color.blue;
		defaultTextColour = R.color.blue_text;
		displayStartScreen();
		
	}
	
	private void initialseTextViewsAndLayout(){
		ltv = myTabata.findViewById(R.id.LabelTextView);
		ttv = myTabata.findViewById(R.id.TimeTextView);
		ll = myTabata.findViewById(R.id.layout);
	}
	
	private void initialiseMusicPlayer(){
		
		myTabata.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) myTabata.getSystemService(Activity.AUDIO_SERVICE);
		// Ratio of the current music volume to its maximum, used for both channels: level 9 of 15
		// gives 0.6.
		volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	private void initialiseSounds(){
		myTabata.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The ids returned by load are the ones playSound passes to play.
		spool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		goSoundId = spool.load(myTabata, R.raw.go_sound, 1);
		readySoundId = spool.load(myTabata, R.raw.ready_sound, 1);
		stopSoundId = spool.load(myTabata, R.raw.stop_sound, 1);
		doneSoundId = spool.load(myTabata, R.raw.done_sound, 1);
	}
	
	private void displayStartScreen(){
		ll.setBackgroundColor(myTabata.getResources().getColor(defaultBackColour));
		ltv.setTextColor(myTabata.getResources().getColor(defaultTextColour));
		ttv.setTextColor(myTabata.getResources().getColor(defaultTextColour));
		ltv.setText(myTabata.getResources().getString(R.string.tap_to_start));
		ttv.setText(myTabata.getResources().getString(R.string.tabata));
	}
	
	/**
	 * 1 plays go, 2 stop, 3 done and 4 the countdown beep; any other id plays nothing, and turning
	 * sound off silences all four.
	 */
	public void playSound(int id){
		if(!soundOn) return;
		switch(id){
		case 1:
		
				spool.play(goSoundId, volume, volume, 1, 0, 1f);
		
			break;
		case 2:
			
				spool.play(stopSoundId, volume, volume, 1,0, 1f);
			
			break;
		case 3:
			
				spool.play(doneSoundId, volume, volume, 1, 0, 1f);
			
			break;
		case 4:
			
				spool.play(readySoundId, volume, volume, 1, 0, 1f);
		
			break;
		}
	}
	
	public void createDrawCircle(int sets){
		drawCircle = new DrawCircle(myTabata, sets);
	}

	
	public void click() {
		if (!started) {
			// Do not let the phone go to sleep
			myTabata.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			started = true;
			homeScreen = false;
			// Setting startTime at the tap makes the first tick show READY_TIME.
			startTime = System.currentTimeMillis();
			mHandler.removeCallbacks(startTimer);
			mHandler.postDelayed(startTimer, 0);
				
		} else {
			if (done) {
				reset();
				close();
				// close shows all eight circles; the start screen shows one per set
				drawCircle.hideCircles();
			} else {
				if (paused) {
					resume();

				} else {
					if(pauseEnabled){
					pause();}
				
				}
			}
		}
	}

	// starts the timer from where the pause left off
	public void resume() {
		// reset startTime so now - startTime = elapsed time
		startTime = System.currentTimeMillis()
				- (pauseTime - startTime);
		// The label is restored because pause replaced it with the paused text; restCount 0 means
		// the ready phase has not finished yet.
		paused = false;
		if (go) {
			ltv.setText("GO!");
		} else {
			if (restCount == 0) {
				ltv.setText("Ready");
			} else {
				ltv.setText("Rest");
			}
		}
		mHandler.removeCallbacks(startTimer);
		mHandler.postDelayed(startTimer, 0);
		// Do not let the phone go to sleep
		myTabata.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// pauses the timer mid session
	public void pause() {
		// Without this guard a second pause would move pauseTime later, and resume would then lose
		// the extra span.
		if (!paused) {
			pauseTime = System.currentTimeMillis();
			paused = true;
			
			ltv.setText(myTabata.getResources().getString(R.string.paused) + "  "
					+ smiley.getFrowny());
			mHandler.removeCallbacks(startTimer);
			// Let phone go to sleep now
			myTabata.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Returns the timer to its start state without removing the pending tick; close, which click
	 * calls right after, does that.
	 */
	public void reset() {
		started = false;
		paused = false;
		done = false;
		go = false;
		setColour = true;
		goCount = 0;
		restCount = 0;
		drawCircle.reset();
		displayStartScreen();
		 homeScreen = true;
	}
	
	public void close() {
		mHandler.removeCallbacks(startTimer);
		drawCircle.close();
		myTabata.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// frees the sound pool once this timer is replaced or its activity destroyed
	public void release() {
		spool.release();
	}

	private Runnable startTimer = new Runnable() {
		public void run() {		
			// Whole seconds in the current phase: 2.9 s gives 2.
			elapsedTime = (int) (System.currentTimeMillis() - startTime) / 1000;
			// A clock that has moved backwards makes this negative, and the phase then restarts
			// from zero.
			if(elapsedTime < 0){
				startTime = System.currentTimeMillis();
				elapsedTime = 0;
			}
			
			// With SETS 8, ready ends at restCount 1 and each go and rest then alternate; the
			// eighth go phase ends with both counts at 8, so the next tick takes the done branch.
			// This gives seven rest phases between the eight go phases.
			if (restCount < SETS || goCount < SETS) {
				if (go) {
					// The +1 covers the tick after a phase change: with GO_TIME 20, the next tick
					// has elapsed 1 and shows 20, and elapsed 20 shows 1 and switches phase.
					displayTime = GO_TIME - elapsedTime + 1;
					countDownSound(displayTime, GO_TIME);
					
					if (setColour) {
						setBackground(0);
						text = myTabata.getResources().getString(R.string.go);
						setColour = false;
						playSound(1);
					}
					
					// Switching on the tick that shows 1 restarts startTime, so the next phase
					// counts from this moment.
					if (displayTime <= 1) {
						changeToRestSet();
					}

				} else {
					if (setColour) {
						setBackground(1);
						setColour = false;
						// The ready phase also opens with the stop sound and rest colours.
						playSound(2);
						// only mark a finished set if this is not the first rest set
						if (restCount != 0) {
							drawCircle.finishSet();
						}
					}
					if (restCount == 0) {
						text = myTabata.getResources().getString(R.string.ready);
						// Ready has no +1, as its first tick comes at the tap and not a second after
						// a phase change; it too shows READY_TIME down to 1.
						displayTime = READY_TIME - elapsedTime;
						countDownSound(displayTime, READY_TIME);
					} else {
						text = myTabata.getResources().getString(R.string.rest);
						displayTime = REST_TIME - elapsedTime + 1;
						countDownSound(displayTime, REST_TIME);
					}
					if (displayTime <= 1) {
						changeToGoSet();
					}

				}
				
				// During go, text keeps the label set on the phase's first tick, since later go
				// ticks do not assign it.
				ltv.setText(text);
				ttv.setText(toTimeFormat(displayTime));
				// The tick reposts itself until the done branch; pause and close remove the
				// pending post.
				mHandler.postDelayed(this, REFRESH_RATE);
			} else {
				ttv.setText(myTabata.getResources().getString(R.string.done));
				ltv.setText(smiley.getSmiley());
				// DONE
				done = true;
				// finishSet otherwise runs only on entering a rest phase, so this marks the last
				// go set: seven calls there plus this one gives eight for SETS 8.
				drawCircle.finishSet();
				setBackground(2);
				playSound(3);

				// Let phone go to sleep now
				myTabata.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};

	// sets background and text colours: 0 = go, 1 = rest, 2 = default
	private void setBackground(int i) {

		// Values other than 0, 1 and 2 change nothing.
		if (i == 0) {

			ll.setBackgroundColor(myTabata.getResources().getColor(goColour));
			ltv.setTextColor(myTabata.getResources().getColor(goTextColour));
			ttv.setTextColor(myTabata.getResources().getColor(goTextColour));

		} else if (i == 1) {
			ll.setBackgroundColor(myTabata.getResources().getColor(restColour));
			ltv.setTextColor(myTabata.getResources().getColor(restTextColour));
			ttv.setTextColor(myTabata.getResources().getColor(restTextColour));
		} else if (i == 2) {
			ll.setBackgroundColor(myTabata.getResources().getColor(defaultBackColour));
			ltv.setTextColor(myTabata.getResources().getColor(defaultTextColour));
			ttv.setTextColor(myTabata.getResources().getColor(defaultTextColour));
		}

	}

	/**
	 * restCount is raised when ready or rest ends, not when it starts, so ready counts as the
	 * first of them.
	 */
	private void changeToGoSet() {
		startTime = System.currentTimeMillis();
		go = true;
		setColour = true;
		restCount++;
	}

	private void changeToRestSet() {
		startTime = System.currentTimeMillis();
		go = false;
		goCount++;
		setColour = true;
	}

	/**
	 * Beeps on the displays 3, 2 and 1 of any phase.
	 */
	private void countDownSound(int displayTime, int limiter){
		if (displayTime == 3 || displayTime == 2  || displayTime == 1){
			if(canPlayAtThisTime(displayTime, limiter)){
			playSound(4);}
		}
	}
	
	/**
	 * This skips the beep when the display equals the phase length, which is the phase's opening
	 * second, where the go or stop sound plays. For a 3-second phase, 3 is silent and 2 and 1
	 * beep; for phases of 4 or more seconds, all three beep.
	 */
	private boolean canPlayAtThisTime(int displayTime, int limiter){
		switch(limiter){
		
		case 1:
			if(displayTime==1){
				return false;
			}
			break;
		case 2:
			if(displayTime==2){
				return false;
			}
			break;
		case 3:
			if(displayTime==3){
				return false;
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Formats seconds as mm:ss, with minutes taken mod 60: 75 gives "01:15" and 3725 gives
	 * "02:05".
	 */
	private String toTimeFormat(int elapsed) {
		long TotalSecs = elapsed;
		long Mins = (TotalSecs / 60);
		long Secs = TotalSecs % 60;

		String SecondsString = String.valueOf(Secs);

		if (Secs == 0) {
			SecondsString = "00";
		} else if (Secs < 10 && Secs > 0) {
			SecondsString = "0" + SecondsString;
		}

		Mins = Mins % 60;
		String MinutesString = String.valueOf(Mins);
		if (Mins == 0) {
			MinutesString = "00:";
		} else if (Mins < 10 && Mins > 0) {
			MinutesString = "0" + MinutesString + ":";
		} else {
			MinutesString = MinutesString + ":";
		}

		return MinutesString + SecondsString;
	}

	/**
	 * These setters return to the start screen; the number of circles is not changed here but
	 * through createDrawCircle.
	 */
	public void setSETS(int newSet) {
		SETS = newSet;
		reset();
	}

	public void setGO_TIME(int newTime) {
		GO_TIME = newTime;
		reset();
	}

	public void setREST_TIME(int newTime) {
		REST_TIME = newTime;
		reset();
	}
	
	public void setREADY_TIME(int newTime){
		READY_TIME = newTime;
		reset();
	}

	public void setGoColour(int colour) {
		goColour = colour;
	}

	public void setRestColour(int colour) {
		restColour = colour;
	}

	public void setGoTextColour(int colour) {
		goTextColour = colour;
	}

	public void setRestTextColour(int colour) {
		restTextColour = colour;
	}

	/**
	 * Unlike setGO_TIME, this does not reset, so a running go phase uses the new length from its
	 * next tick.
	 */
	public void setGoCount(int goTime) {
		GO_TIME = goTime;
	}

	public void setRestCount(int restTime) {
		REST_TIME = restTime;
	}
	
	/**
	 * True until the first tap starts a session, and again after reset.
	 */
	public boolean getHomeScreen(){
		return homeScreen;
	}
	
	public boolean getDone(){
		return done;
	}
	
	public void setSound(boolean s){
		soundOn = s;
	}

	/**
	 * When false, click ignores taps during a running session, while a finished session can still
	 * be reset by a tap.
	 */
	public void setPause(boolean b) {
		pauseEnabled = b;
		
	}
}
