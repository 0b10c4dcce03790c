/*
 * Shows the station titles as a plain list and, on a tap, starts the activity whose class name
 * sits at the same position in R.array.station_classes.
 */
package com.renlavik.radiopetrecere2016;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the stations by their activity titles and opens the one tapped. It is the
 * parent that R.array.activity_000_classes names.
 */
public class StationListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The list is built in code, so the activity needs no layout resource.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and classes arrays must line up row for row; a position past the end of
        // station_classes throws.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.station_classes)[position]));
    }
}
