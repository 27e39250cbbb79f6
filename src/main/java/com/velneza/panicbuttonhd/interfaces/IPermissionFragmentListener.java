/*
 * Callback passing the permission fragment and the permission name on next.
 */
package com.velneza.panicbuttonhd.interfaces;

import com.velneza.panicbuttonhd.fragments.PermissionFragment;

public interface IPermissionFragmentListener {
    void onNextClick(PermissionFragment fragment, String permission);
}
