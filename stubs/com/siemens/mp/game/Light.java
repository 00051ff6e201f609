// Stand-in for Siemens' device API: the emulator has no display light to switch.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
	}

	public static void setLightOff() {
	}
}
