/*
 * Sorts videos in descending order of the long values taken from getTimestampFormatted, by
 * negating the ascending comparison.
 */
package com.ixrinor.pro.fragments;

import com.ixrinor.pro.data.BaseVideo;

import java.util.Comparator;

public class VideoComparator implements Comparator<BaseVideo> {

	@Override
	public int compare(BaseVideo lhs, BaseVideo rhs) {
		Long rhsT = Long.valueOf(rhs.getTimestampFormatted());
		return Long.valueOf(lhs.getTimestampFormatted()).compareTo(rhsT) * (-1);
	}
}
