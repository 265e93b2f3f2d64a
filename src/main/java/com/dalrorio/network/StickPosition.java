package com.dalrorio.network;

/**
 * Plain mutable pair of stick coordinates.
 */
public class StickPosition {
	public float x;
	public float y;
	
	public StickPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
