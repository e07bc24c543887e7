/*
 * A TextView that acts as its own click listener. setItems stores the choices, the title and the
 * listener, and shows the current choice. Each tap opens a single-choice dialog that marks that
 * choice. Picking a row updates the shown text, closes the dialog and then reports the position.
 */
package com.cms.vsaas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the item chosen; a tap lists the items under the title and tells the listener the
 * position picked.
 */
public class SingleChoiceSpinner extends TextView implements View.OnClickListener {

	public interface SingleChoiceSpinnerListener {
		void onItemSelected(int which);
	}

	private List<String> items;
	private String title;
	private SingleChoiceSpinnerListener listener;
	/**
	 * Starts at the first item and is kept across later setItems calls. Any list passed after a
	 * pick must still have that position, and an empty list makes setItems throw.
	 */
	private int selected = 0;

	public SingleChoiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setItems(List<String> items, String title, SingleChoiceSpinnerListener listener) {
		this.items = items;
		this.title = title;
		this.listener = listener;
		setText(items.get(selected));
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(getContext()).setTitle(title)
				.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), selected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selected = which;
								setText(items.get(which));
								dialog.dismiss();
								// The listener is called last, so the text already shows the new
								// pick when it runs.
								listener.onItemSelected(which);
							}
						}).show();
	}
}
