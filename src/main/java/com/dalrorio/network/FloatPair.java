package com.dalrorio.network;

/**
 * Plain mutable pair of floats.
 */
public class FloatPair {
	/**
	 * No equals or hashCode, so two pairs compare by identity.
	 */
	public float x;
	public float y;
	
	public FloatPair(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
