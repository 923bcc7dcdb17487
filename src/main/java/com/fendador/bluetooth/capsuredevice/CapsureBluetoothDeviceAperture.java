package com.fendador.bluetooth.capsuredevice;

/**
 * Each constant carries the aperture byte the device uses, 0 to 2 for the real sizes and 3 for an
 * unrecognised one.
 */
public enum CapsureBluetoothDeviceAperture
{
    SMALL ((byte) 0),
    MEDIUM ((byte) 1),
    LARGE ((byte) 2),
    UNKNOWN ((byte) 3);
    
    byte aperture;
    
    /**
     * Creates a enum instance
     * 
     * @param aperture		Aperture number for the given enum instance
     */
    CapsureBluetoothDeviceAperture(byte aperture)
    {
    	this.aperture = aperture;
    }
    
    /**
     * 
     * @return	the aperture for a given instance
     */
    protected byte getAperture()
    {
    	return aperture;
    }
    
}
