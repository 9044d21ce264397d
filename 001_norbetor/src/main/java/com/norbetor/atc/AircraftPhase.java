package com.norbetor.atc;

public class AircraftPhase extends Display2 {
	public static final int PHASE_EXIT = 3;
	public static final int PHASE_HOLDING = 2;
	public static final int PHASE_IDLE = 0;
	public static final int PHASE_DESCENT_LOW = 1;
	public static final int PHASE_DESCENT_HIGH = 4;
	public static final int PHASE_LANDING = 5;
	public static final int PHASE_LANDED = 6;
	private boolean paused;
	private long phaseStart;
	private long nextTick;
	private int phase;
	private int level;
	private boolean enabled;
	private int countdown;
	
	public void reset() {
		super.reset();
		this.paused = false;
		this.level=0;
		this.enabled=true;
		this.countdown=10;
		this.enterPhase(PHASE_IDLE);
	}
	
	public void startDescent() {
		this.enterPhase(PHASE_DESCENT_HIGH);	
		this.setDelay(600*AtcGame.getFrameFactor());
	}
	
	public void startHolding() {
		this.countdown=1;
		this.setDelay(0);
		this.enterPhase(PHASE_HOLDING);
	}
	
	public void startLanding() {
		this.countdown=1;
		this.setDelay(0);
		this.enterPhase(PHASE_LANDING);
	}

	public void startExit() {
		this.enterPhase(PHASE_EXIT);
	}

	public void startIdle() {
		this.enterPhase(PHASE_IDLE);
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
		this.nextTick=0;
	}
	
	public int getPhase() {
		return this.phase;
	}
	
	public long getElapsedInPhase() {
		long now=System.currentTimeMillis();
		return now-this.phaseStart;
	}

	public int getLevel() {
		return this.level;
	}
	
    public void setLevel(int level) {
        this.level=level;
    }

	public int getCountdown() {
		return this.countdown;
	}
	
	public void update() {
		super.update();
		if (this.phase==AircraftPhase.PHASE_DESCENT_HIGH) {
			if (this.nextTick<System.currentTimeMillis()) {			
				this.nextTick=System.currentTimeMillis()+7000;			
				this.countdown--;
				if (this.countdown==1) {
					this.enterPhase(AircraftPhase.PHASE_DESCENT_LOW);
					this.setDelay(350*AtcGame.getFrameFactor());
				}
			}
		}	
		if (this.phase==AircraftPhase.PHASE_HOLDING) {
			long elapsed=this.getElapsedInPhase();
			if (elapsed>5000) {
				this.startLanding();
			}
		}	
		if (this.phase==AircraftPhase.PHASE_LANDING) {
			this.setDelay(300*AtcGame.getFrameFactor());
			if (this.getElapsedInPhase()>15000) {
				this.setDelay(600*AtcGame.getFrameFactor());
			}
			if (this.getElapsedInPhase()>20000) {
				this.setDelay(800*AtcGame.getFrameFactor());
				// count back up until the landing is complete
				if (this.nextTick<System.currentTimeMillis()) {
					this.nextTick=System.currentTimeMillis()+3000;			
					this.countdown++;
					if (this.countdown==10) {
						this.enterPhase(AircraftPhase.PHASE_LANDED);
					}
				}
			}
		}	
	}

	public void setPaused(boolean p) {
		this.paused=p;		
	}
	
	public boolean isPaused() {
		return this.paused;
	}
}
