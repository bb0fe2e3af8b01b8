/*
 * Shows the titles of R.array.launcher_titles as a plain list and, on a tap, opens the screen
 * named at the same position in R.array.launcher_classes.
 */
package com.melvitec.birdsong.international;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens (R.array.launcher_titles) and opens the one tapped. */
public class MainActivity extends ActionBarListDashboardActivity {

	@Override
	protected void setContentView() {
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes the class array directly, so both arrays must hold the same
		// entries in the same order.
		String className = getResources().getStringArray(R.array.launcher_classes)[position];
		// This entry is opened through its own runIntent call rather than started by class name.
		if (className.equals(Market192163.class.getName())) {
			new Market192163().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, className));
		}
	}
}
