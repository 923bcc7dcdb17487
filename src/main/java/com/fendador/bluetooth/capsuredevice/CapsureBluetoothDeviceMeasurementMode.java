package com.fendador.bluetooth.capsuredevice;

/**
 * Aperture modes share the byte values 0 to 2 with CapsureBluetoothDeviceAperture, while navigator
 * and color-picker measurements use 0x0A and 0x14.
 */
enum CapsureBluetoothDeviceMeasurementMode 
{
    /**
     * (byte)0xFF is -1, and that value is never produced by the switch cases; it is reached only
     * through the default branch.
     */
    UNKNOWN((byte)0xFF),
    WITH_SMALL_APERTURE((byte)0x00),
    WITH_MEDIUM_APERTURE((byte)0x01),
    WITH_LARGE_APERTURE((byte)0x02),
    FROM_NAVIGATOR((byte)0x0A),
    FROM_COLOR_PICKER((byte)0x14);
	
	byte mode;
    
    /**
     * Creates a enum instance
     * 
     * @param mode
     */
	CapsureBluetoothDeviceMeasurementMode(byte mode)
	{
		this.mode = mode;
	}
	
    /**
     * Gets mode member variable for a enum instance
     * 
     * @return mode
     */
	protected byte getMode()
	{
		return mode;
	}
	
	/**
	 * 
	 * @param measurementMode
	 * @return	corresponding measurementMode enum instance
	 */
    protected static CapsureBluetoothDeviceMeasurementMode getEnum(byte measurementMode)
    {
    	switch(measurementMode)
    	{
    		case 0x00:
    			return WITH_SMALL_APERTURE;
    		case 0x01:
    			return WITH_MEDIUM_APERTURE;
    		case 0x02:
    			return WITH_LARGE_APERTURE;
    		case 0x0A:
    			return FROM_NAVIGATOR;
    		case 0x14:
    			return FROM_COLOR_PICKER;
    		default:
    			return UNKNOWN;							   // for measurement modes outside the given range, the method returns 'UNKNOWN'	
    	}
    }
}
