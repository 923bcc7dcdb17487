package com.fendador.bluetooth.capsuredevice;

/**
 * The unsolicited messages the device sends (0x55BB frames); MSG_BT_OFF is raised by the app
 * itself when the connection ends.
 */
public enum CapsureBluetoothDeviceMessageCode
{
    MSG_BT_OFF((short) 0x4400),
    MSG_MEASUREMENT_COMPLETE((short) 0x4401),
    MSG_NEW_COLOR_FROM_NAVIGATOR((short) 0x4402),
    MSG_NEW_COLOR_FROM_PICKER((short) 0x4403),
    MSG_DELETE_RECORD((short) 0x4404),
    MSG_DELETE_ALL_RECORDS((short) 0x4405);

    short messageCode;

    CapsureBluetoothDeviceMessageCode(short messageCode)
    {
        this.messageCode = messageCode;
    }

    short getCommandCode()
    {
        return messageCode;
    }

    /**
     * @return the constant with the given code, or null for a code the app does not know
     */
    static CapsureBluetoothDeviceMessageCode getEnum(int messageCode)
    {
        for (CapsureBluetoothDeviceMessageCode code : values())
        {
            if (code.messageCode == messageCode)
            {
                return code;
            }
        }
        return null;
    }
}
