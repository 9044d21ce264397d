/*
 * Tracks one aircraft's flight phase and a coarse altitude level on top of MovingObject's motion.
 * Phases change either on explicit calls or as time passes in update. Landing goes from the high
 * descent, where altitude drops one level every seven seconds until it reaches 1, into the low
 * descent. Take-off goes from holding, after five seconds, into the climb; the climb speeds up in
 * steps and then raises altitude one level every three seconds until it reaches 10 and the phase
 * becomes climbed. Every phase change goes through enterPhase, which stamps the phase start time
 * and clears the tick timer that paces those level steps.
 */
package com.norbetor.atc;

public class AircraftPhase extends MovingObject {
	/**
	 * Phase codes are only compared for equality, so their values do not follow the order of
	 * flight.
	 */
	public static final int PHASE_EXIT = 3;
	public static final int PHASE_HOLDING = 2;
	public static final int PHASE_FLYING = 0;
	public static final int PHASE_DESCENT_LOW = 1;
	public static final int PHASE_DESCENT_HIGH = 4;
	public static final int PHASE_CLIMB = 5;
	public static final int PHASE_CLIMBED = 6;
	private boolean warning;
	private long phaseStart;
	/**
	 * Wall-clock time at which the next altitude step is due; 0 means a step is due at once.
	 */
	private long nextTick;
	private int phase;
	private int destination;
	private boolean enabled;
	/**
	 * Coarse level: reset sets it to 10, and the ground phases set it to 1; update moves it one
	 * level at a time.
	 */
	private int altitude;
	
	public void reset() {
		super.reset();
		this.warning = false;
		this.destination=0;
		this.enabled=true;
		this.altitude=10;
		this.enterPhase(PHASE_FLYING);
	}
	
	public void startLanding() {
		this.enterPhase(PHASE_DESCENT_HIGH);	
		// Every speed in this class is a base value times AtcGame.getFrameFactor().
		this.setSpeed(600*AtcGame.getFrameFactor());
	}
	
	public void prepareTakeoff() {
		this.altitude=1;
		this.setSpeed(0);
		this.enterPhase(PHASE_HOLDING);
	}
	
	public void startClimb() {
		this.altitude=1;
		this.setSpeed(0);
		this.enterPhase(PHASE_CLIMB);
	}

	public void startExit() {
		this.enterPhase(PHASE_EXIT);
	}

	public void launch() {
		this.enterPhase(PHASE_FLYING);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled=enabled;		
	}

	private void enterPhase(int phase) {
		this.phase=phase;
		this.phaseStart=System.currentTimeMillis();
		// Clearing nextTick makes the first altitude step of a new phase happen on the next update
		// rather than after a full interval.
		this.nextTick=0;
	}
	
	public int getPhase() {
		return this.phase;
	}
	
	public long getElapsedInPhase() {
		long now=System.currentTimeMillis();
		return now-this.phaseStart;
	}

	public int getDestination() {
		return this.destination;
	}
	
    public void setDestination(int destination) {
        this.destination=destination;
    }

	public int getAltitude() {
		return this.altitude;
	}
	
	public void update() {
		super.update();
		if (this.phase==AircraftPhase.PHASE_DESCENT_HIGH) {
			// From altitude 10, steps fall at 0 s, 7 s, 14 s and so on, so level 1 is reached on
			// the ninth step, about 56 s in, and the phase switches to low descent.
			if (this.nextTick<System.currentTimeMillis()) {			
				this.nextTick=System.currentTimeMillis()+7000;			
				this.altitude--;
				if (this.altitude==1) {
					this.enterPhase(AircraftPhase.PHASE_DESCENT_LOW);
					this.setSpeed(350*AtcGame.getFrameFactor());
				}
			}
		}	
		if (this.phase==AircraftPhase.PHASE_HOLDING) {
			long elapsed=this.getElapsedInPhase();
			// startClimb also restarts the phase clock, so the climb's timings count from this
			// moment.
			if (elapsed>5000) {
				this.startClimb();
			}
		}	
		// Speed is chosen anew on each update from elapsed time: 300 until 15 s, 600 until 20 s,
		// then 800, with later checks overwriting earlier ones in the same call.
		if (this.phase==AircraftPhase.PHASE_CLIMB) {
			this.setSpeed(300*AtcGame.getFrameFactor());
			if (this.getElapsedInPhase()>15000) {
				this.setSpeed(600*AtcGame.getFrameFactor());
			}
			if (this.getElapsedInPhase()>20000) {
				this.setSpeed(800*AtcGame.getFrameFactor());
				// count back up until the take-off is complete
				if (this.nextTick<System.currentTimeMillis()) {
					// Starting from altitude 1, steps fall at about 20 s, 23 s, 26 s and so on, so
					// level 10 is reached on the ninth step, about 44 s into the climb.
					this.nextTick=System.currentTimeMillis()+3000;			
					this.altitude++;
					if (this.altitude==10) {
						this.enterPhase(AircraftPhase.PHASE_CLIMBED);
					}
				}
			}
		}	
	}

	public void setWarning(boolean p) {
		this.warning=p;		
	}
	
	public boolean isWarning() {
		return this.warning;
	}
}
