/*
 * Builds a multiple-choice ListView whose row i is classes.get(i), ticked from its selected flag,
 * and shows it in a dialog that closes on an outside tap.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;

import java.util.List;

/** Lets the user tick classes; the ticks are stored on the ClassInfo objects. */
public class SelectClassDialog extends Dialog {
    public SelectClassDialog(Activity activity, final List<ClassInfo> classes) {
        super(activity, R.style.MyDialogStyle);
        setCanceledOnTouchOutside(true);
        String[] names = new String[classes.size()];
        // Row positions map to list indices, so the list must not change while the dialog is open.
        for (int i = 0; i < names.length; i++) names[i] = classes.get(i).getDisplayName();
        ListView list = new ListView(activity);
        list.setBackgroundColor(activity.getResources().getColor(R.color.white));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, names));
        // Ticks are set after the adapter, so the rows start out matching the objects.
        for (int i = 0; i < names.length; i++) list.setItemChecked(i, classes.get(i).isSelected());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap writes straight into the caller's ClassInfo, so there is no cancel:
                // closing the dialog keeps every change made.
                classes.get(position).setSelected(((ListView) parent).isItemChecked(position));
            }
        });
        setContentView(list);
    }
}
