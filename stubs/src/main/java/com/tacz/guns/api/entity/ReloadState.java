// Stand-in for the gun mod: the stage of a shooter's reload.
package com.tacz.guns.api.entity;

public class ReloadState {
    private final StateType stateType;

    public ReloadState(StateType stateType) {
        this.stateType = stateType;
    }

    public StateType getStateType() {
        return stateType;
    }

    public enum StateType {
        NOT_RELOAD,
        EMPTY_RELOAD_FEEDING,
        EMPTY_RELOAD_FINISHING,
        TACTICAL_RELOAD_FEEDING,
        TACTICAL_RELOAD_FINISHING;

        public boolean isReloading() {
            return this != NOT_RELOAD;
        }

        public boolean isReloadFinishing() {
            return this == EMPTY_RELOAD_FINISHING || this == TACTICAL_RELOAD_FINISHING;
        }
    }
}
