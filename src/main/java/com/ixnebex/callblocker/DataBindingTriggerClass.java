package com.ixnebex.callblocker;

import androidx.databinding.BindingBuildInfo;

/**
 * Makes data binding generate the {@link BR} class for this module.
 */
@BindingBuildInfo
public class DataBindingTriggerClass {
}
