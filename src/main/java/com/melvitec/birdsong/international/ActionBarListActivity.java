/*
 * Leaves onItemClick for concrete subclasses of AndromoActivity to implement.
 */
package com.melvitec.birdsong.international;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
		implements AdapterView.OnItemClickListener {
	// EMPTY
}
