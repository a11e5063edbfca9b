/*
 * App-row list that skips nulls from AppItem.create and reports whether any row is locked.
 */
package com.torvaza;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class AppItemList extends ArrayList<AppItem> {

	public boolean hasLockedItem() {
		for( AppItem item : this ) {
			if( item.isLocked() ) {
				return true;
			}
		}
		
		return false;
	}
	
	public void addNonNull(AppItem item) {
		if( item != null ) {
			add( item );
		}
	}
}
