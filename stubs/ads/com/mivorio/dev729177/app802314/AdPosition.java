package com.mivorio.dev729177.app802314;

/** Stand-in for the ad service's banner placement; the app only passes NONE. */
public class AdPosition {
	public enum Placement { NONE }
}
