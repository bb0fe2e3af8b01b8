package com.melvitec.birdsong.international;

/** The base of the dashboard screens (the launcher). */
public abstract class DashboardActivity extends AndromoActivity {
}
