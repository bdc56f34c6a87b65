/*
 * Shows a plain list of titles from home_titles and, on a tap, starts the activity whose class
 * name sits at the same index in home_classes.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes home_classes directly, so both arrays need the same length and order;
        // each entry must name an activity class in this app's package.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_classes)[position]));
    }
}
