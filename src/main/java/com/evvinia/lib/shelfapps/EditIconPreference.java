/*
 * A preference row whose widget frame shows "yes" and "no" indicators taken from a
 * FieldDescriptor's groupId and subgroupId. onBindView keeps the bound view and calls updateIcons.
 * Calling updateIcons again after changing state or showNo refreshes the row.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class EditIconPreference extends Preference {
    public FieldDescriptor state;
    public boolean showNo = true;

    // The view bound in onBindView
    public View rootView = null;

    public EditIconPreference(Context context) {
        super(context);
    }

    /**
     * Does nothing until both state and a bound view exist, so calls made before binding are
     * dropped.
     */
    public void updateIcons(){
        if(state == null)return;
        if(rootView == null)return;

        View root = rootView.findViewById(android.R.id.widget_frame);
        if(root != null){
            View o = root.findViewById(R.id.edit_icon_yes_text);
            if(o != null){
                // A groupId of 0 shows the text and hides the image. A non-zero groupId is used as
                // the image resource and shows the image instead.
                o.setVisibility(state.groupId == 0? View.VISIBLE : View.GONE);
            }
            o = root.findViewById(R.id.edit_icon_yes_image);
            if(o != null){
                ImageEmojiView v = ((ImageEmojiView)o);
                v.setImageResource(state.groupId);
                v.setVisibility(state.groupId == 0 ? View.GONE : View.VISIBLE);
            }
            o = root.findViewById(R.id.edit_icon_no_text);
            if(o != null){
                // The "no" text shows only when subgroupId is 0 and showNo is true.
                o.setVisibility(state.subgroupId == 0 && showNo? View.VISIBLE : View.GONE);
            }
            o = root.findViewById(R.id.edit_icon_no_image);
            if(o != null){
                ImageEmojiView v = ((ImageEmojiView)o);
                v.setImageResource(state.subgroupId);
                // The inverse of the "no" text rule. When showNo is false, both the "no" text and
                // the "no" image stay hidden.
                v.setVisibility(state.subgroupId == 0 || !showNo? View.GONE : View.VISIBLE);
            }
        }
        
    }

    @Override
    protected void onBindView(View view) {
       super.onBindView(view);

        this.rootView = view;
        updateIcons();        
	}

}
