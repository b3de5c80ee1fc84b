/*
 * Shows the service agreement page from the app's site in a WebView and titles the screen with the
 * page's own title once it has loaded. Back presses, whether from the key listener or from
 * handleBack, step back through the WebView history first and leave the fragment only when there
 * is nothing to go back to. The WebView's pause, resume and destroy follow the fragment's
 * lifecycle, and after onDestroy the field is null, which back() checks for.
 */
package com.selvirel.carmayor.view;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvirel.carmayor.R;

public class ServiceProtocolFragment extends BaseFragment {
	private WebView mWebView;
	private TextView mTitle;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_webview;
	}
	
	@Override
	protected int getTitleResID() {
		return R.string.service_protocol;
	}

	@Override
	protected void init() {
		super.init();
		mTitle =  (TextView)findViewById(R.id.txtTitle);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.loadUrl(com.selvirel.carmayor.service.CarmayorSite.Site + "aboutus/carmayor.html");
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mTitle != null) {
					mTitle.setText(view.getTitle());
				}
			}
		});

		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checking only ACTION_UP means each back press moves back one page, not two.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}
	
	@Override
	public void onResume() {
		mWebView.onResume();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
	
	private void back() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			getFragmentManager().popBackStack();
		}
	}
	
	@Override
	protected void handleBack() {
		back();
	}
}
