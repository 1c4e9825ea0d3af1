/*
 * An AlertDialog whose onCreate sets the dialog_my_dialog layout as its content. The constructors
 * store the items and title, and the public one also stores the activity. They pass the context
 * and cancel settings on to AlertDialog.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.gartebex.parent.jtjy_app_parent.R;

public class MyDialog extends AlertDialog{
    private Activity activity;
    private String []items;
    private String title;
    protected MyDialog(Activity context, String [] items,String title) {
        super(context);
        this.items=items;
        this.title=title;
    }

    public MyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener,Activity activity,String []items,String title) {
        super(context, cancelable, cancelListener);
        this.activity=activity;
        this.items=items;
        this.title=title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_my_dialog);
    }
}
