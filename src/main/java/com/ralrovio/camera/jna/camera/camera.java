/*
 * Mirrors a native struct that holds a name pointer followed by an int index, so JNA can read
 * camera entries from native memory.
 */
package com.ralrovio.camera.jna.camera;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class camera extends Structure {
	public Pointer name;
	public int index;

	public camera() {
	}

	/**
	 * JNA computes field offsets in this order, so it must match the native struct.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList("name","index");
	}

	public camera(Pointer name, int index) {
		this.name = name;
		this.index = index;
	}

	public camera(Pointer peer) {
		super(peer);
	}

	public static class ByReference extends camera implements Structure.ByReference {

	};

	public static class ByValue extends camera implements Structure.ByValue {

	};
}
