/*
 * Reverses the byte order of primitive values and of arrays, turning big-endian data into
 * little-endian and back. Floats and doubles are swapped through their raw bit patterns, and the
 * array forms swap each element into a new array.
 */
package com.fendador.bluetooth.capsuredevice;

class EndianSwap
{
	// Float and Double conversions
	public static float swap(float value) {
		// floatToIntBits turns every NaN into one canonical bit pattern, so NaN payloads do not
		// survive the swap.
		int intValue = Float.floatToIntBits(value);
		intValue = swap(intValue);
		return Float.intBitsToFloat(intValue);
	}

	public static double swap(double value) {
		long longValue = Double.doubleToLongBits(value);
		longValue = swap(longValue);
		return Double.longBitsToDouble(longValue);
	}
	
	public static short[] swap(short[] value) {
		// A new array is returned and the input is left as it is; a null array throws
		// NullPointerException at value.length.
		short[] swapped = new short[value.length];
		for (int i = 0; i < value.length; i++)
			swapped[i] = swap(value[i]);
		return swapped;
	}
	
	public static int[] swap(int[] value) {
		int[] swapped = new int[value.length];
		for (int i = 0; i < value.length; i++)
			swapped[i] = swap(value[i]);
		return swapped;
	}
	
	public static long[] swap(long[] value) {
		long[] swapped = new long[value.length];
		for (int i = 0; i < value.length; i++)
			swapped[i] = swap(value[i]);
		return swapped;
	}
	
	public static float[] swap(float[] value) {
		float[] swapped = new float[value.length];
		for (int i = 0; i < value.length; i++)
			swapped[i] = swap(value[i]);
		return swapped;
	}
	
	public static double[] swap(double[] value) {
		double[] swapped = new double[value.length];
		for (int i = 0; i < value.length; i++)
			swapped[i] = swap(value[i]);
		return swapped;
	}

	// Basic types conversions
	public static int swap(int value) {
		// Masking with 0xff drops the sign bits that >> copies in for negative values; for example
		// 0x11223344 becomes 0x44332211.
		int b1 = (value >> 0) & 0xff;
		int b2 = (value >> 8) & 0xff;
		int b3 = (value >> 16) & 0xff;
		int b4 = (value >> 24) & 0xff;

		return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}

	public static long swap(long value) {
		long b1 = (value >> 0) & 0xff;
		long b2 = (value >> 8) & 0xff;
		long b3 = (value >> 16) & 0xff;
		long b4 = (value >> 24) & 0xff;
		long b5 = (value >> 32) & 0xff;
		long b6 = (value >> 40) & 0xff;
		long b7 = (value >> 48) & 0xff;
		long b8 = (value >> 56) & 0xff;

		// The parts are longs, so shifts up to 56 do not wrap as they would on an int.
		return b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 | b5 << 24 | b6 << 16 | b7 << 8 | b8 << 0;
	}

	public static short swap(short value) {
		// The short is widened to int with sign extension before the shift and the mask removes
		// it; 0x3301 becomes 0x0133.
		short b1 = (short) ((value >> 0) & 0xff);
		short b2 = (short) ((value >> 8) & 0xff);

		return (short) (b1 << 8 | b2 << 0);
	}	
}
