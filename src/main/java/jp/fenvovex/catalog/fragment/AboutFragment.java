/*
 * Shows the fixed fragment_about layout. newInstance takes no arguments, and onCreateView inflates
 * without attaching to the container, because the fragment manager attaches the returned view
 * itself.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.fenvovex.catalog.R;

/**
 * Aboutフラグメント
 */
public class AboutFragment extends Fragment {

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}
}
