package com.cms.vsaas.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: leaves TabHost to its real code, which Robolectric's own shadow replaces.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
