package com.motorola.smartmode.common;

import android.preference.PreferenceFragment;

/**
 * Adds no behaviour of its own to PreferenceFragment.
 */
public class DockSettingPreferenceFragment extends PreferenceFragment {
}
