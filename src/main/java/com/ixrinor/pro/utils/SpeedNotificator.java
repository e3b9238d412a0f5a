/*
 * Fires each speed warning once per overspeed episode. The 80 and 100 callbacks trigger the first
 * time speed reaches those thresholds, and both flags re-arm only after speed drops below 75, so
 * speeds hovering near a threshold do not repeat alerts.
 */
package com.ixrinor.pro.utils;

public class SpeedNotificator {
	
	private boolean mIs80NotifShowed;
	private boolean mIs100NotifShowed;
	
	private static final int OVERSPEED_80 = 80;
	private static final int OVERSPEED_100 = 100;
	private static final int OVERSPEED_RESET = 75;
	
	private ISpeedNotificatorCallbacks notificator;

	public static enum OVERSPEED {
		OVER_80,
		OVER_100
	}
	
	public SpeedNotificator(ISpeedNotificatorCallbacks notificator) {
		this.notificator = notificator;
	}

	public void setNotificator(ISpeedNotificatorCallbacks notificator) {
		this.notificator = notificator;
	}
	
	/**
	 * A jump straight to 105 fires both callbacks in one call, the 80 one first; readings from 75
	 * up to 80 neither fire nor re-arm.
	 */
	public void checkSpeedAndShowNotification(final double speed) {
		if (speed >= OVERSPEED_80 && !mIs80NotifShowed) {
			notificator.show80Notification();
			mIs80NotifShowed = true;
		}

		if (speed >= OVERSPEED_100 && !mIs100NotifShowed) {
			notificator.show100Notification();
			mIs100NotifShowed = true;
		}
		
		if (speed < OVERSPEED_RESET && mIs80NotifShowed) {
			mIs80NotifShowed = false;
			mIs100NotifShowed = false;
		}
	}

	public interface ISpeedNotificatorCallbacks {
		
		void show100Notification();

		void show80Notification();
	}
}
