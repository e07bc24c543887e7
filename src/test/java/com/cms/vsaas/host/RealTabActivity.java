package com.cms.vsaas.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * The host's part: leaves TabActivity to its real code, which Robolectric's own shadow replaces.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends HostActivity {
}
