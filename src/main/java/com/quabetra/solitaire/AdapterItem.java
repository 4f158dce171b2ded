package com.quabetra.solitaire;

import android.view.View;
import android.view.ViewGroup;

/**
 * A list row that builds its own view, reusing convertView when given.
 */
public interface AdapterItem {
	
	/**
	 * Create a view.
	 * @param convertView Pass this into your view if not null.
	 * @param parent parent
	 * @return The view.
	 */
    View createView(View convertView, ViewGroup parent);
    
}
