package com.cms.vsaas.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * The host's part: leaves ActivityGroup to its real code, which Robolectric's own shadow replaces.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends HostActivity {
}
