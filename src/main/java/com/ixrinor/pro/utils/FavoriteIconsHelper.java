/*
 * Maps a small integer tag to one of six favorite-marker drawable resources held in a fixed list,
 * whose insertion order defines the tag values.
 */
package com.ixrinor.pro.utils;

import com.ixrinor.pro.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteIconsHelper {
	
	private static final List<Integer> icons; 
	static {
		// Insertion order fixes each tag, from 0 for the flag icon through 5 for the shop icon.
		icons = new ArrayList<Integer>(6);
		icons.add(R.drawable.ic_fav_flag);
		icons.add(R.drawable.ic_fav_work);
		icons.add(R.drawable.ic_fav_home);
		icons.add(R.drawable.ic_fav_hurt);
		icons.add(R.drawable.ic_fav_restaurant);
		icons.add(R.drawable.ic_fav_shop);	
	}

	/**
	 * Any tag outside 0 to 5 makes List.get throw IndexOutOfBoundsException.
	 */
	public static int getMarkerResId(final int tag) {
		return icons.get(tag);
	}

	public static int getIconsCount() {
		return icons != null ? icons.size() : 0;
	}
}
