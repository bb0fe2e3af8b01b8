/*
 * Requires concrete DashboardActivity subclasses to implement onItemClick.
 */
package com.melvitec.birdsong.international;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
    // EMPTY
}
