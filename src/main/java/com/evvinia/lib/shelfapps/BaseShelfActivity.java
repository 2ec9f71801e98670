package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.base.core.theme.ThemeConfig;
import app.theme.InstanceState;
import app.theme.ThemeManager;
import app.theme.ThemeState;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.SyncCallback;

/**
 * Base of the app's screens. Its handler hands every SyncCallback sent to it to handleCallback, the
 * one result hook; saveState is kept over a configuration change (or a theme restart) and read back
 * with getRetainedState.
 */
public class BaseShelfActivity extends Activity {

	/** The handler of the screen resumed last, for code that has no screen of its own to answer. */
	public static Handler activeHandler = null;

	protected Activity activity = this;
	protected AlertDialog dialog = null;
	/** Names the screen; the help menu opens this topic. */
	protected String screenName = "";
	/** Set before super.onCreate: the window gets an action bar. */
	protected boolean useActionBar = false;
	protected boolean showDrawer = false;
	protected ListView listView = null;
	/** True unless the screen took back a retained state (then it does not start its work again). */
	protected boolean freshStart = true;
	protected ThemeState themeState = new ThemeState();
	private SparseBooleanArray menuItemsVisible = new SparseBooleanArray();
	private int drawerItem = 0;

	/** A field initializer, so it exists while subclasses are constructed. */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof SyncCallback) {
				SyncCallback callback = (SyncCallback) msg.obj;
				if (!handleCallback(callback) && callback.code == 10309) {
					refreshLayout(); // the receipts were updated and the screen left them to the base: ads are shown or hidden again
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeManager.markThemeApplied(this, themeState);
		if (useActionBar) {
			// both themes have no title, which would drop a requested action-bar feature
			getTheme().applyStyle(R.style.MyTheme_ActionBar, true);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeHandler = handler;
	}

	@Override
	protected void onDestroy() {
		if (activeHandler == handler) {
			activeHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * The result hook: every SyncCallback sent to handler arrives here. Returns true when handled;
	 * subclasses ask this first and handle their own codes after it. 10271 is the help menu's
	 * choice.
	 */
	protected boolean handleCallback(SyncCallback callback) {
		switch (callback.code) {
			case 10271:
				dialog = ShelfDialogs.handleHelpSelection(this, handler, callback, screenName);
				return true;
		}
		return false;
	}

	/** What the screen keeps over a configuration change; read back with getRetainedState. */
	public Object saveState() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return saveState();
	}

	/** The state saveState gave before a configuration change or a theme restart, else null. */
	protected InstanceState getRetainedState() {
		Object state = getLastNonConfigurationInstance();
		if (state == null) {
			state = ThemeManager.getSavedState(this);
			ThemeManager.clearSavedState(this);
		}
		return (InstanceState) state;
	}

	/** Restarts the screen, keeping its state, when the theme changed since it was created. */
	protected void reloadScreen() {
		if (ThemeManager.applyThemeIfChanged(this, themeState)) {
			ThemeManager.restartWithState(this, null, saveState());
		}
	}

	/** After a child screen returned: the ads and the theme may have changed there. */
	protected void onReturnFromChild() {
		refreshLayout();
		reloadScreen();
	}

	/** Shows or hides the adverts as the purchases allow. */
	protected void refreshLayout() {
		com.evvinia.lib.centraldata.CloudSync.updateAdvertViews(this, false, null);
	}

	/** Opens a screen whose return (10219) the caller handles. */
	protected static void openScreen(Activity activity, Class<?> screen) {
		activity.startActivityForResult(new Intent(activity, screen), 10219);
	}

	/** Returns true when the back press was used up; otherwise the screen closes. */
	protected boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!handleBackPressed()) {
			super.onBackPressed();
		}
	}

	/** The action bar's home button: back to the home screen. */
	protected boolean onHomeSelected() {
		if (ThemeConfig.homeActivity == null) {
			return false;
		}
		Intent intent = new Intent(this, ThemeConfig.homeActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		return true;
	}

	/** A screen that shows the drawer gets its entries in the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (showDrawer) {
			ShelfDrawer.setup(this, null, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return onHomeSelected();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menuItemsVisible.size(); i++) {
			MenuItem item = menu.findItem(menuItemsVisible.keyAt(i));
			if (item != null) {
				item.setVisible(menuItemsVisible.valueAt(i));
			}
		}
		MenuItem selected = drawerItem == 0 ? null : menu.findItem(drawerItem);
		if (selected != null) {
			selected.setCheckable(true).setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Shows or hides a menu entry of this screen (applied whenever the menu is shown). */
	protected void setMenuItemVisible(int itemId, boolean visible) {
		menuItemsVisible.put(itemId, visible);
		invalidateOptionsMenu();
	}

	/** Marks the menu entry that leads to this screen; visible says whether it stays offered. */
	protected void selectDrawerItem(int itemId, boolean visible) {
		drawerItem = itemId;
		setMenuItemVisible(itemId, visible);
	}

	/** Shows the window's action bar (when the screen asked for one) or hides it. */
	protected void setupToolbar(boolean show) {
		ActionBar bar = getActionBar();
		if (bar == null) {
			return;
		}
		if (show) {
			bar.show();
		} else {
			bar.hide();
		}
	}

	/**
	 * Adds a button to the screen's action bar area. Its tag names the action; a press calls
	 * action_button_clicked.
	 */
	protected void addActionButton(LinearLayout layout, String tag, int textId, int iconId, boolean enabled) {
		Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
		button.setTag(tag);
		button.setText(Language.getTranslation(this, textId));
		button.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
		button.setEnabled(enabled);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action_button_clicked(v);
			}
		});
		layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	/** A press on a button added with addActionButton; the screens act on its tag. */
	public void action_button_clicked(View v) {
	}

	/** The screen's list (@android:id/list). */
	protected ListView getItemListView() {
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
			if (listView != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						BaseShelfActivity.this.onItemClick((AbsListView) parent, view, position, id);
					}
				});
			}
		}
		return listView;
	}

	/** A tap on a row of the screen's list. */
	protected void onItemClick(AbsListView listView, View view, int position, long id) {
	}

	protected void setListAdapter(ListAdapter adapter) {
		getItemListView().setAdapter(adapter);
	}

	protected ListAdapter getListAdapter() {
		return getItemListView().getAdapter();
	}
}
