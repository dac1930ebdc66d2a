// Stand-in for the gun mod: the gun state the gun mod keeps per shooting entity; a run sets it directly.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.entity.ReloadState;

public class ShooterDataHolder {
    public boolean isAiming;
    public ReloadState.StateType reloadStateType = ReloadState.StateType.NOT_RELOAD;
    public float sprintTimeS;
}
