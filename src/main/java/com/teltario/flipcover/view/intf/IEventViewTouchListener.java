/*
 * Listener that overlay helpers are given so they can report a touch.
 */
package com.teltario.flipcover.view.intf;

public interface IEventViewTouchListener {

    public void onTouch();



}
