package com.selnevan.ello.ngn.events;

/**
 * The tone an MSML INFO request asks for: duration, frequency and attenuation as the body gives
 * them.
 */
public class ToneInfo {
	public int duration;
	public String frequency;
	public String attenuation;
}
