/*
 * Stand-in for the support library's Fragment, written for this app: the platform Fragment, whose
 * lifecycle methods (onCreate, onCreateView, onStart, onResume, onPause, onStop) and accessors
 * (getActivity, getContext, getResources, startActivity) the app uses as they are.
 */
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this one extends the platform Fragment.
 */
@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
