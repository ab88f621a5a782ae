package com.quarotor.branded;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens.
 */
public class BrandedFragment extends Fragment {
}
