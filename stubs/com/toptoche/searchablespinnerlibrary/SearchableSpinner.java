// Small working replacement for SearchableSpinner (com.toptoche.searchablespinnerlibrary), which the registry does not serve: a Spinner whose click opens a searchable list dialog.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the Spinner's click with an AlertDialog that shows a search field above a list of the
 * adapter items' string forms. On each edit, filter rebuilds the visible rows and the matching
 * original positions together, so a tapped row maps back to its adapter index. An empty query
 * shows every item, and picking a row selects it and closes the dialog.
 */
public class SearchableSpinner extends Spinner {
    private String title;
    private String positiveButton;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String text) {
        this.positiveButton = text;
    }

    /** Shows a dialog listing the adapter's items (by toString) with a search box; picking one selects it. */
    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return super.performClick();
        }
        Context context = getContext();
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        final List<Integer> shown = new ArrayList<Integer>();
        final ArrayAdapter<String> list = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        final EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        ListView listView = new ListView(context);
        listView.setAdapter(list);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(listView);
        final Runnable filter = new Runnable() {
            @Override
            public void run() {
                String q = search.getText().toString().trim().toLowerCase();
                shown.clear();
                list.clear();
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).toLowerCase().contains(q)) {
                        shown.add(i);
                        list.add(names.get(i));
                    }
                }
            }
        };
        filter.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter.run();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(positiveButton != null ? positiveButton : context.getString(android.R.string.ok), null);
        final AlertDialog dialog = builder.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(shown.get(position));
                dialog.dismiss();
            }
        });
        return true;
    }
}
