/*
 * Shows either the terms and conditions page or the privacy policy page in a WebView, picked by a
 * boolean extra on the starting intent, under a centred custom action-bar title, and closes when
 * Done is tapped.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.AppLibBridge;

public class TermsAndConditionsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle bundle) {

		Log2.Logger2.log("SmartChat:TermsAndConditionsActivity",
				"onCreate()");

		super.onCreate(bundle);

		// Applied after super.onCreate but before setContentView, so the layout and support action
		// bar are built with this theme; getSupportActionBar() below would throw
		// NullPointerException if the theme provided no action bar.
		setTheme(R.style.MyMaterialTheme);
		setContentView(R.layout.terms_and_conditions_layout);

		// Define a layout for our custom action bar
		View customActionBarView = getLayoutInflater().inflate(
				R.layout.center_action_bar_title, null);
		TextView titleView = (TextView) customActionBarView
				.findViewById(R.id.action_bar_title);
		// MATCH_PARENT with CENTER gravity lets the title sit centred across the whole bar, and
		// hiding the default title leaves only the custom view.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		
		getSupportActionBar().setCustomView(customActionBarView, layoutParams);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		UiUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));

		Intent intent = getIntent();
		WebView webView = (WebView) findViewById(R.id.t_and_c_text_view);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());


		AppLibBridge.getAppLib();

		// The terms extra is checked first, so it wins when both extras are true; with neither
		// set, no page loads and the title keeps its layout text.
		if (intent.getBooleanExtra("display_t_and_c", false)) {
			titleView.setText(com.ixvolia.ello.R.string.t_and_c_title);

			webView.loadUrl(getString(com.ixvolia.ello.R.string.config_tAndCWebAddress_default));
		} else if (intent
				.getBooleanExtra("display_privacy_policy", false)) {
			titleView.setText(com.ixvolia.ello.R.string.p_and_p_title);

			webView.loadUrl(getString(com.ixvolia.ello.R.string.config_policyWebAddress_default));
		}
		Button done = (Button) findViewById(R.id.btn_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
