/*
 * Binds AppItem rows to the app_item layout with view holders and lets each row's toggle lock or
 * unlock its app. A newly inflated row gets one holder and one click listener, and every getView
 * tags the name view with the current item. A click flips the item, saves the change through
 * Prefs, redraws both icons and asks the activity to refresh.
 */
package com.torvaza;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<AppItem> {
	private final MainActivity activity;
	protected final List<AppItem> items;

	static class ViewHolder {
		public TextView name;
		public ImageView lockIcon;
		public ImageView toggleButton;
		public ImageView appIcon;
	}

	public AppListAdapter(MainActivity activity, List<AppItem> items) {
		super(activity, R.layout.app_item, items);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.app_item, null);
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.txtApp);
			viewHolder.lockIcon = (ImageView) rowView.findViewById(R.id.imgLock);
			viewHolder.toggleButton = (ImageView) rowView.findViewById(R.id.imgBtn);
			viewHolder.appIcon = (ImageView) rowView.findViewById(R.id.imgApp);
			viewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View toggleButton) {
					// Reads the item from the tag instead of capturing a position, because a
					// recycled row may now show a different item.
					AppItem clickedItem = (AppItem) viewHolder.name.getTag();
					clickedItem.setLocked(!clickedItem.isLocked());
					if (clickedItem.isLocked()) {
						Prefs.addLockedApp(activity, clickedItem.getPackageName());
					} else {
						Prefs.removeLockedApp(activity, clickedItem.getPackageName());
					}
					viewHolder.toggleButton.setImageResource( (clickedItem.isLocked() ? R.drawable.btn_on
							: R.drawable.btn_off) );
					viewHolder.lockIcon.setImageResource( (clickedItem.isLocked() ? R.drawable.locked
							: R.drawable.unlocked) );
					activity.refreshIntruderUi();
				}
			});
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		AppItem item = items.get(position);
		// Must run on every bind, not only on inflate, or the toggle would act on a stale item.
		holder.name.setTag(item);
		holder.name.setText(item.getName());
		holder.appIcon.setImageDrawable(item.getIcon());

		holder.lockIcon.setImageResource(item.isLocked() ? R.drawable.locked : R.drawable.unlocked);
		holder.toggleButton.setImageResource(item.isLocked() ? R.drawable.btn_on : R.drawable.btn_off);

		return rowView;
	}
}
