/*
 * Mirrors a native struct that holds a data pointer followed by an int length; the peer
 * constructor wraps memory that already exists on the native side.
 */
package com.ralrovio.camera.jna.camera;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class frame extends Structure {
	public Pointer data;
	public int length;

	public frame() {
	}

	/**
	 * JNA lays out the fields in this order, so it must match the native struct.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList("data","length");
	}

	public frame(Pointer data, int length) {
		this.data = data;
		this.length = length;
	}

	public frame(Pointer peer) {
		super(peer);
	}

	public static class ByReference extends frame implements Structure.ByReference {

	};

	public static class ByValue extends frame implements Structure.ByValue {

	};
}
