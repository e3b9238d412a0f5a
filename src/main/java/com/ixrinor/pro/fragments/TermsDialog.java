/*
 * Dialog that loads the privacy policy page from the API server into a WebView, showing a spinner
 * while it loads and an error text with a retry button if loading fails. loadPage resets the views
 * to the loading state and clears loadFailed. The WebViewClient callbacks then switch to either
 * the page or the error.
 */
package com.ixrinor.pro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Constants;

public class TermsDialog extends MyBaseDialog {

	private WebView webView;

	private TextView errorMessage;

	private View progress;

	private Button retryButton;

	/**
	 * Set by onReceivedError and cleared by loadPage. onPageFinished checks it because WebView can
	 * report a finished page after an error, which would otherwise hide the error views.
	 */
	private boolean loadFailed;

	@Override
	public View OnCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setTitle(getString(R.string.policy));
		View view = inflater.inflate(R.layout.terms, container, true);
		AQuery aq = new AQuery(view);
		// This button and login_close both just dismiss the dialog.
		aq.id(R.id.login_btn_close).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		progress = aq.id(R.id.terms_progress).getView();
		webView = aq.id(R.id.terms_webview).getWebView();
		errorMessage = aq.id(R.id.terms_error_message).getTextView();
		retryButton = aq.id(R.id.terms_retry_button).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadPage();
			}
		}).getButton();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadFailed) {
					return;
				}
				webView.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				errorMessage.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				webView.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				loadFailed = true;
				// The WebView's own error description is shown as it is.
				errorMessage.setText(description);
				errorMessage.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
			}
		});
		webView.getSettings().setBuiltInZoomControls(true);

		aq.id(R.id.login_close).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		loadPage();
		return view;
	}

	private void loadPage() {
		webView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		errorMessage.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		
		loadFailed = false;
		// The policy path and forapp=1 are appended to the API base URL.
		webView.loadUrl(Constants.getApiUrl() + "/mobile/pages/privacy_policy?forapp=1");
	}

}
