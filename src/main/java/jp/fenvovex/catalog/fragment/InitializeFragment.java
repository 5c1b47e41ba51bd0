/*
 * Shows the fixed fragment_initialize layout. newInstance takes no arguments, and onCreateView
 * inflates without attaching to the container, because the fragment manager attaches the returned
 * view itself.
 */
package jp.fenvovex.catalog.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.fenvovex.catalog.R;

/**
 * 初期ページフラグメント
 */
public class InitializeFragment extends Fragment {

	public static InitializeFragment newInstance() {
		InitializeFragment fragment = new InitializeFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_initialize, container, false);
	}
}
