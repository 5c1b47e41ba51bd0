/*
 * Shows the usage guide by loading a fixed HTML page from the content server into the layout's
 * WebView each time the view is created.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.fenvovex.catalog.R;

/**
 * 使い方フラグメント
 */
public class HowtoFragment extends Fragment {

	public static HowtoFragment newInstance() {
		HowtoFragment fragment = new HowtoFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout)inflater.inflate(
				R.layout.fragment_howto, container, false);

		// 使い方ページをWebViewで表示
		WebView myWebView = (WebView)rootView.findViewById(R.id.web_view);
		// With a plain WebViewClient set, links tapped in the page load inside this WebView
		// instead of being handed to a browser app.
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.loadUrl("http://www.content-server.example/static/howto.html");

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
