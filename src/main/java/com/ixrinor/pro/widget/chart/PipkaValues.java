package com.ixrinor.pro.widget.chart;

public class PipkaValues {

	public long stayTime;
	public long moveTime;
	public long allTime;

	public PipkaValues(long stayTime, long moveTime, long allTime) {
		this.stayTime = stayTime;
		this.moveTime = moveTime;
		this.allTime = allTime;

		// Values of a minute or more are truncated to whole minutes, so 150000 ms becomes 120000;
		// shorter values stay exact.
		if (stayTime >= 1000 * 60) {
			this.stayTime /= 1000 * 60;
			this.stayTime *= 1000 * 60;
		}
		if (moveTime >= 1000 * 60) {
			this.moveTime /= 1000 * 60;
			this.moveTime *= 1000 * 60;
		}
		if (allTime >= 1000 * 60) {
			this.allTime /= 1000 * 60;
			this.allTime *= 1000 * 60;
		}
	}

	@Override
	public String toString() {
		return "PipkaValues{" +
				"stayTime=" + stayTime +
				", moveTime=" + moveTime +
				", allTime=" + allTime +
				'}';
	}
}
