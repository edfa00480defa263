/*
 * Builds the launch screen: it initialises the Api singleton with this activity, then attaches an
 * AdapterAutocomplete to the address field, whose selection callback writes the chosen point's
 * address into the field and closes the drop-down.
 */
package com.solmerio.cabdriver.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;

import com.solmerio.cabdriver.R;
import com.solmerio.cabdriver.adapters.AdapterAutocomplete;
import com.solmerio.cabdriver.controllers.Api;
import com.solmerio.cabdriver.models.Point;

/**
 * The launcher: the address field with its autocomplete, and the backend client.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Api.ins(this);

        final AutoCompleteTextView address = findViewById(R.id.address);
        AdapterAutocomplete adapter = new AdapterAutocomplete(this);
        adapter.onSelected(new AdapterAutocomplete.OnSelectedListener() {
            @Override
            public void onSelected(Point p) {
                // Passing false sets the text without filtering, so the chosen address does not
                // start another lookup.
                address.setText(p.getAddress(), false);
                address.dismissDropDown();
            }
        });
        address.setAdapter(adapter);
    }
}
