package com.solmerio.cabdriver;

import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import com.solmerio.cabdriver.activities.MainActivity;
import com.solmerio.cabdriver.adapters.AdapterAutocomplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsTheAddressFieldWithItsAutocomplete() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AutoCompleteTextView address = activity.findViewById(R.id.address);
        assertTrue(address.isShown());
        assertTrue(address.getAdapter() instanceof AdapterAutocomplete);
    }
}
