/*
 * Tabbed phone screen: builds the dialer, call-log and contacts fragments in that order and shows
 * them through a PhonePagerAdapter bound to a ViewPager and TabLayout. When the starting intent
 * carries data, such as the call handle set by PhoneService, the URI's scheme-specific part goes
 * to the dialer fragment's newInstance. The settings action opens one of two settings screens,
 * chosen by the carrier's call-feature flag.
 */
package com.ixvolia.ello.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.HOSettingsScreen;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PhoneActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    List<Fragment> fragments = new ArrayList<>();
    PhonePagerAdapter pagerAdapter;
    String dialedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        Logger2.debug(PhoneActivity.class.getSimpleName(),"oncreate");

        tabLayout = findViewById(R.id.tabLayoutPhone);


        if(getIntent()!=null && getIntent().getData()!=null){
            // For a tel:123 URI the scheme-specific part is 123.
            dialedNumber = Objects.requireNonNull(getIntent().getData()).getSchemeSpecificPart();
            // newInstance is called on a throwaway instance, and only the fragment it returns is
            // kept.
            fragments.add(new DialerFragment().newInstance(dialedNumber));
        }else {
            fragments.add(new DialerFragment().newInstance(null));
        }

        // List order sets tab order: dialer first, then call logs, then contacts.
        fragments.add(new CallLogsFragment().newInstance());
        fragments.add(new ContactsFragment().newInstance());

        viewPager = findViewById(R.id.phonePager);
        pagerAdapter = new PhonePagerAdapter(getSupportFragmentManager(), this, fragments);
        viewPager.setAdapter(pagerAdapter);
        // Passing true makes the tabs refresh when the pager's adapter content changes.
        tabLayout.setupWithViewPager(viewPager,true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.phone_activity_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int menuButtonId = item.getItemId();

        switch (menuButtonId) {
            case R.id.action_bar_settings:
                Logger2.debug(PhoneActivity.class.getSimpleName(), "clicked settings button");
                Intent intent;
                if (CarrierRules.getInstance().isCallFeatureEnabled()) {
                    intent = new Intent(PhoneActivity.this, WiFiCallingSettingsScreen.class);
                } else {
                    intent = new Intent(PhoneActivity.this, HOSettingsScreen.class);
                }
                startActivity(intent);
                break;

            default:
                // Returning false for unhandled items lets the framework pass them on.
                retVal = false;
                break;
        }

        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
