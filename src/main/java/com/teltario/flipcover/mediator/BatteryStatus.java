/*
 * Holds an immutable snapshot of battery readings with predicates over it. isUpdateInteresting
 * compares two snapshots to decide whether a change is worth acting on. The notify and very-low
 * checks only fire while the battery is unplugged, unlike isBatteryLow.
 */
package com.teltario.flipcover.mediator;

import android.os.BatteryManager;

public class BatteryStatus {
    public final int status;
    public final int level;
    public final int plugged;
    public final int health;

    public BatteryStatus(int status, int level, int plugged, int health) {
        this.status = status;
        this.level = level;
        this.plugged = plugged;
        this.health = health;
    }

    /**
     * Counts as plugged in when any bit within mask 0x3f of plugged is set, and as unplugged when
     * plugged is 0.
     */
    public boolean isPluggedIn() {
        return (plugged & 0x3f) != 0;
    }

    public boolean isCharged() {
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isQuickCharging(){
        return status == 10 || status == 11;
    }

    public boolean isBatteryLow() {
        return level < 15;
	}

    /**
     * The two level clauses together mean "same plug state and a different level". A level change
     * together with a plug change is already caught by changedPluggedMode. Status changes count
     * only when both snapshots are plugged in, so a status change while unplugged is ignored.
     */
    public boolean isUpdateInteresting(BatteryStatus other) {
	boolean changedStatus = other.isPluggedIn() && this.isPluggedIn() && status != other.status;
	boolean changedPluggedMode = this.isPluggedIn() != other.isPluggedIn();
	boolean changedLevel =
               (other.isPluggedIn() && this.isPluggedIn() && this.level != other.level) ||
               (!other.isPluggedIn() && !this.isPluggedIn() && other.level != this.level);
        return changedPluggedMode ||
                changedStatus ||
                changedLevel;
	}

    /**
     * Fires only at exactly 15, 10 or 5 percent. A reading that jumps from 16 straight to 14 never
     * notifies at 15.
     */
    public boolean isNotifyLower(){
	    return !isPluggedIn()&&(level == 15 || level == 10 || level == 5);
	}

    public boolean isLowerLower() {
        return (!isPluggedIn() && level <= 5);
    }

    @Override
    public String toString() {
        return "BatteryStatus [status=" + status + ", level=" + level + ", plugged=" + plugged
		+ ", health=" + health + "]";
    }
}
