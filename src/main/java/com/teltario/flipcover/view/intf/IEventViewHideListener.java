/*
 * Listener that overlay helpers are given so they can report a hide.
 */
package com.teltario.flipcover.view.intf;

public interface IEventViewHideListener {

    public void onHide();

}
