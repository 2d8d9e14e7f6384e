/*
 * Stand-in for the support library's Fragment, written for this app: a platform Fragment whose
 * lifecycle callbacks are forwarded to the support-style hooks the app overrides (R = onCreate,
 * U = onCreateView, l0 = onStart, j0 = onResume, f0 = onPause, m0 = onStop). The hooks' defaults
 * do nothing, as the platform has already run its own part when they are called.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        R(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return U(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        l0();
    }

    @Override
    public void onResume() {
        super.onResume();
        j0();
    }

    @Override
    public void onPause() {
        super.onPause();
        f0();
    }

    @Override
    public void onStop() {
        super.onStop();
        m0();
    }

    /** onCreate hook, called after the platform's onCreate. */
    public void R(Bundle savedInstanceState) {
    }

    /** onCreateView hook: the fragment's view, or null for none. */
    public View U(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onPause hook */
    public void f0() {
    }

    /** onResume hook */
    public void j0() {
    }

    /** onStart hook */
    public void l0() {
    }

    /** onStop hook */
    public void m0() {
    }

    /** getActivity */
    public final Activity f() {
        return getActivity();
    }

    /** getContext */
    public final Context k() {
        return getContext();
    }

    /** getResources (the fragment must be attached) */
    public final Resources v() {
        return getResources();
    }

    /** startActivity */
    public void V0(Intent intent) {
        startActivity(intent);
    }
}
