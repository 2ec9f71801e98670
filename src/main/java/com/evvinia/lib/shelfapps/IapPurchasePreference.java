package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

/**
 * A store row in the settings: keeps its bound view, and has priceListener redraw the price part
 * of it each time the row is bound.
 */
public class IapPurchasePreference extends Preference {
	public View itemView;
	public OnPreferenceChangeListener priceListener;

	public IapPurchasePreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		itemView = view;
		if (priceListener != null) priceListener.onPreferenceChange(this, null);
	}
}
