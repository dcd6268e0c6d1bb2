package com.prisaro.crossads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prisaro.counter.R;

/**
 * Lists the maker's other apps; a tap opens the app's store page.
 */
public class CrossAdsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_other_apps);

        final String[] packages = getResources().getStringArray(R.array.crossads_packages);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.crossads_titles)));
        // The tapped position indexes packages directly, so both arrays must list apps in the same
        // order and packages must have at least as many entries as titles.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packages[position]))));
        setContentView(list);
    }
}
