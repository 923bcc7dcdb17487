package com.fendador.bluetooth.capsuredevice;

/**
 * Each constant holds the status byte the device uses, with UNKNOWN set to -1 so it stays outside
 * the range the device sends.
 */
public enum CapsureBluetoothDeviceFandeckStatus 
{
    INACTIVE((byte)0), 
    ACTIVE((byte)1), 
    PREFERED((byte)2), 
    UNKNOWN((byte)-1);

    byte status;
    
    /**
     * Creates a enum instance
     * 
     * @param status
     */
    CapsureBluetoothDeviceFandeckStatus(byte status)
    {
    	this.status = status;
    }
    
    /**
     * Gets status value for this enum instance
     * 
     * @return status
     */
    protected byte getStatus()
    {
    	return status;
    }

    /**
     * 
     * @param fandeckStatus
     * @return	the corresponding fandeckStatus enum instance
     */
    protected static CapsureBluetoothDeviceFandeckStatus getEnum(byte fandeckStatus)
    {
    	switch(fandeckStatus)
    	{
    		case 0:
    			return INACTIVE;
    		case 1:
    			return ACTIVE;
    		case 2:
    			return PREFERED;
    		default:
    			// Values other than 0 to 2 map to UNKNOWN, including -1.
    			return UNKNOWN;					    	// for statuses outside the given range, the method returns 'UNKNOWN'
    	}
    }
}
