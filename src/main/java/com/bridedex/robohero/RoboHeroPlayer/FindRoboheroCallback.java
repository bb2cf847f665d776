/*
 * Result hooks for findRoboHeroAuto; both default to doing nothing.
 */
package com.bridedex.robohero.RoboHeroPlayer;

public abstract class FindRoboheroCallback {

    public void onFound( String url ){

    }

    public void onNotFound(){

    }

}
