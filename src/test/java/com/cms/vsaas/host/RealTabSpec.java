package com.cms.vsaas.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * The host's part: leaves TabHost.TabSpec to its real code, which Robolectric's own shadow replaces.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
