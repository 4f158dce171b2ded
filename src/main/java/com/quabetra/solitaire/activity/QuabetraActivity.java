/*
 * Builds its single root fragment by reflection, from the class name in the "classname" extra,
 * using the no-argument constructor. Any failure, such as a missing name or a non-Fragment class,
 * is logged and yields null.
 */
package com.quabetra.solitaire.activity;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.Debugging;

public class QuabetraActivity extends AbsSinglePaneActivity {
	@Override
	protected Fragment createRootFragment() {
		String classname = getIntent().getStringExtra("classname");
		try {
			Debugging.logDebug(getLogTag(), "classname=" + classname);
			return (Fragment)Class.forName(classname).newInstance();
		} catch (Exception e) {
			Debugging.logException(e);
		}
		return null;
	}
}
