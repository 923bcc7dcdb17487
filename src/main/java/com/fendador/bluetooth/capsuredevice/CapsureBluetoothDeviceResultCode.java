/*
 * Maps the two-byte result codes that a Capsure device sends back in each command response to
 * named constants, and turns a raw code into a log line or a toast. getEnum goes from a raw value
 * to a constant, while logError and printError switch on the same raw value and emit fixed text.
 * The constant list and the three switches each repeat the full code table, so adding or changing
 * a code means editing all four places together. Codes run from 0x3301 to 0x332c, with no
 * constants for 0x330C to 0x330F.
 */
package com.fendador.bluetooth.capsuredevice;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Each constant holds its wire value as a short; every value is below 0x8000, so the (short) cast
 * keeps it positive and unchanged, and it compares directly with a short read from the data
 * stream.
 */
public enum CapsureBluetoothDeviceResultCode 
{
	/**
	 * SUCCESS is the one code for which both logError and printError produce no output.
	 */
	SUCCESS((short)0x3301),
	/**
	 * Besides its own meaning, this constant is what getEnum returns for any value it does not
	 * recognise.
	 */
	ERROR_UNKNOWN_CMD((short)0x3302),
	ERROR_NOT_ALL_READ((short)0x3303),
	ERROR_TEMP_SENSOR((short)0x3304),
	ERROR_PARAM_OUT_OF_RANGE((short)0x3305),
	ERROR_NAND_FLASH((short)0x3306),
	ERROR_NO_CAMERA_INTR((short)0x3307),
	ERROR_CAMERA_TWI((short)0x3308),
	ERROR_MAX_SIZE((short)0x3309),
	ERROR_CALIB_LED((short)0x330A),
	ERROR_FILE_OPEN((short)0x330B),
	/**
	 * The sequence jumps from 0x330B to 0x3310, so a device reply of 0x330C to 0x330F maps to
	 * ERROR_UNKNOWN_CMD in getEnum and to the unknown-code warning in logError.
	 */
	ERROR_FILE_DELETE((short)0x3310),
	ERROR_FILE_WRITE((short)0x3311),
	ERROR_FILE_READ((short)0x3312),
	ERROR_FILE_CLOSE((short)0x3313),
	ERROR_FILE_DIR((short)0x3314),
	ERROR_WRONG_WINDOW_MODE((short)0x3315),
	ERROR_INDEX_NOT_AVAILABLE((short)0x3316),
	ERROR_FANDECK_NAME_NOT_EXIST((short)0x3317),
	ERROR_DATA_NOT_AVAILABLE((short)0x3318),
	/**
	 * readCommandResponse in the connection runnable starts each command record with this code, so
	 * a record keeps it when the stream fails before the real result code is read.
	 */
	ERROR_UNDEFINED((short)0x3319),
	ERROR_WRONG_CAMERA_VERSION((short)0x331A),
	ERROR_NO_LIGHT_DETECTED((short)0x331B),
	ERROR_NO_INTERRUPT_M1_M2((short)0x331C),
	ERROR_AMBIENT_LIGHT((short)0x331D),
	ERROR_CALIBRATION_EXPIRED((short)0x331E),
	ERROR_RECOVER_USB((short)0x331F),
	ERROR_CALIB_DATA((short)0x3320),
	/**
	 * This is the only code that logError reports as a warning under a separate tag rather than as
	 * an error.
	 */
	ERROR_OLD_CALIB_DATA((short)0x3321),
	ERROR_FILE_SYSTEM((short)0x3322),
	ERROR_SYSTEM_BUSY((short)0x3323),
	ERROR_SHUTTER_PROBABLY_NOT_CLOSED((short)0x3324),
	ERROR_PREVIEW((short)0x3325),
	ERROR_NOT_CALIBRATED((short)0x3326),
	ERROR_UNKNOWN_CALIB_FORMAT((short)0x3327),
	ERROR_CRC32((short)0x3328),
	ERROR_DATA_FLASH((short)0x3329),
	/**
	 * The lowercase hex digits here and in the switches give the same values as uppercase ones,
	 * 0x332a being 13098.
	 */
	ERROR_ZERO_SIZE((short)0x332a),
	ERROR_NO_ACCESS((short)0x332b),
	ERROR_MISSED_PIXEL((short)0x332c);
    
    /**
     * Holds the raw value that is matched against the short read after the command code in a
     * command response.
     */
    short resultCode;
    String resultDescription;
    
    /**
     * Creates a enum instance
     * 
     * @param resultCode
     */
    CapsureBluetoothDeviceResultCode(short resultCode)
    {
    	this.resultCode = resultCode;
    }
    
    /**
     * Gets member variable resultCode for a enum instance
     * 
     * @return resultCode
     */
    protected short getResultCode()
    {
    	// Returns the raw short; readCommandResponse uses this on ERROR_UNDEFINED to get its
    	// default result code.
    	return resultCode;
    }

    /**
     * 
     * @return the resultDescription of a given enum instance
     */
    protected String getResultDescription()
    {
    	return resultDescription;
    }
    
    /**
     * 
     * @param resultCode
     * @return	the corresponding enum instance
     */
    protected static CapsureBluetoothDeviceResultCode getEnum(int resultCode)
    {
    	// The parameter is an int, so a short argument is widened with sign extension: 0x3305
    	// stays 0x3305 and returns ERROR_PARAM_OUT_OF_RANGE, while a short such as (short) 0xFFFF
    	// arrives as -1, matches no case and falls to the default.
    	switch(resultCode)
    	{
    		// Case order follows the enum except for the gap after 0x330B; each label must equal
    		// the constant's value, or getEnum and the constant disagree.
    		case 0x3301:   
    			return SUCCESS;
    		case 0x3302:
    			return ERROR_UNKNOWN_CMD;
    		case 0x3303:
    			return ERROR_NOT_ALL_READ;
    		case 0x3304:
    			return ERROR_TEMP_SENSOR;
    		case 0x3305:
    			return ERROR_PARAM_OUT_OF_RANGE;
    		case 0x3306:
    			return ERROR_NAND_FLASH;
    		case 0x3307:
    			return ERROR_NO_CAMERA_INTR;
    		case 0x3308:
    			return ERROR_CAMERA_TWI;
    		case 0x3309:
    			return ERROR_MAX_SIZE;
    		case 0x330A:
    			return ERROR_CALIB_LED;
    		case 0x330B:
    			return ERROR_FILE_OPEN;
    		case 0x3310:
    			return ERROR_FILE_DELETE;
    		case 0x3311:
    			return ERROR_FILE_WRITE;
    		case 0x3312:
    			return ERROR_FILE_READ;
    		case 0x3313:
    			return ERROR_FILE_CLOSE;
    		case 0x3314:
    			return ERROR_FILE_DIR;
    		case 0x3315:
    			return ERROR_WRONG_WINDOW_MODE;
    		case 0x3316:
    			return ERROR_INDEX_NOT_AVAILABLE;
    		case 0x3317:
    			return ERROR_FANDECK_NAME_NOT_EXIST;
    		case 0x3318:
    			return ERROR_DATA_NOT_AVAILABLE;
    		case 0x3319:
    			return ERROR_UNDEFINED;
    		case 0x331A:
    			return ERROR_WRONG_CAMERA_VERSION;
    		case 0x331B:
    			return ERROR_NO_LIGHT_DETECTED;
    		case 0x331C:
    			return ERROR_NO_INTERRUPT_M1_M2;
    		case 0x331D:
    			return ERROR_AMBIENT_LIGHT;
    		case 0x331E:
    			return ERROR_CALIBRATION_EXPIRED;
    		case 0x331F:
    			return ERROR_RECOVER_USB;
    		case 0x3320:
    			return ERROR_CALIB_DATA;
    		case 0x3321:
    			return ERROR_OLD_CALIB_DATA;
    		case 0x3322:
    			return ERROR_FILE_SYSTEM;
    		case 0x3323:
    			return ERROR_SYSTEM_BUSY;
    		case 0x3324:
    			return ERROR_SHUTTER_PROBABLY_NOT_CLOSED;
    		case 0x3325:
    			return ERROR_PREVIEW;
    		case 0x3326:
    			return ERROR_NOT_CALIBRATED;
    		case 0x3327:
    			return ERROR_UNKNOWN_CALIB_FORMAT;
    		case 0x3328:
    			return ERROR_CRC32;
    		case 0x3329:
    			return ERROR_DATA_FLASH;
    		case 0x332a:
    			return ERROR_ZERO_SIZE;
    		case 0x332b:
    			return ERROR_NO_ACCESS;
    		case 0x332c:
    			return ERROR_MISSED_PIXEL;
    		default:
    			// Never returns null, so callers always get a constant back, but they cannot tell
    			// an unlisted code from a real 0x3302 reply.
    			return ERROR_UNKNOWN_CMD;							      // for result code outside the given range, the method returns 'ERROR_UNKNOWN_CMD'
    	}
    }
    
    /**
     * Logs a error depending on the resultCode
     * 
     * @param resultCode
     */
    protected static void logError(short resultCode)
    {
    	// Case labels are int literals that fit in a short, so the switch compiles on the short
    	// argument; all output goes through android.util.Log, mostly at error level under the tag
    	// CapsureError.
    	switch(resultCode)
    	{
    		case 0x3302:   
    			Log.e("CapsureError","Unknown Command; ERROR_UNKNOWN_CMD.");
    			break;
    		// Success is listed explicitly so it is not caught by the default branch and logged as
    		// an unknown code.
    		case 0x3301:
    			break;
    		case 0x3303:
    			Log.e("CapsureError","Could not read all the data; ERROR_NOT_ALL_READ.");
    			break;
    		case 0x3304:
    			Log.e("CapsureError","Sensor error; ERROR_TEMP_SENSOR.");
    			break;
    		case 0x3305:
    			Log.e("CapsureError","Paramater is out of range; ERROR_PARAM_OUT_OF_RANGE.");
    			break;
    		case 0x3306:
    			Log.e("CapsureError","Flashing error; ERROR_NAND_FLASH.");
    			break;
    		case 0x3307:
    			Log.e("CapsureError","Camera interrupt failure.");
    			break;
    		case 0x3308:
    			Log.e("CapsureError","Camera communication error.");
    			break;
    		case 0x3309:
    			Log.e("CapsureError","Bootlader MAX size exceeded.");
    			break;
    		case 0x330A:
    			Log.e("CapsureError","Calibration error for LED.");
    			break;
    		case 0x330B:
    			Log.e("CapsureError","Could not open the file.");
    			break;
    		case 0x3310:
    			Log.e("CapsureError","File deletion error.");
    			break;
    		case 0x3311:
    			Log.e("CapsureError","File write error.");
    			break;
    		case 0x3312:
    			Log.e("CapsureError","File read error.");
    			break;
    		case 0x3313:
    			Log.e("CapsureError","Could not close file.");
    			break;
    		case 0x3314:
    			Log.e("CapsureError","Could not access the file directory.");
    			break;
    		case 0x3315:
    			Log.e("CapsureError","The wrong window mode is enabled.");
    			break;
    		case 0x3316:
    			Log.e("CapsureError","The index provided in not available or not in range.");
    			break;
    		case 0x3317:
    			Log.e("CapsureError","The fandeck name provided does not exist.");
    			break;
    		case 0x3318:
    			Log.e("CapsureError","The data is not available.");
    			break;
    		case 0x3319:
    			Log.e("CapsureError","Undefined Error.");
    			break;
    		case 0x331A:
    			Log.e("CapsureError","Camera is the wrong version.");
    			break;
    		case 0x331B:
    			Log.e("CapsureError","No light detected.");
    			break;
    		case 0x331C:
    			Log.e("CapsureError","No interrupt detected for M1 / M2.");
    			break;
    		case 0x331D:
    			Log.e("CapsureError","Ambient light error.");
    			break;
    		case 0x331E:
    			Log.e("CapsureError","Calibration of the device has expired.");
    			break;
    		case 0x331F:
    			Log.e("CapsureError","USB Recovery error.");
    			break;
    		case 0x3320:
    			Log.e("CapsureError","Calibration data corrupt / invalid.");
    			break;
    		case 0x3321:
    			// Logged with Log.w under the tag CapsureWarning, so a log filter on CapsureError
    			// alone will not show this code.
    			Log.w("CapsureWarning","Calibration data has expired. Calibration should be remeasured.");
    			break;
    		case 0x3322:
    			Log.e("CapsureError","File system error.");
    			break;
    		case 0x3323:
    			Log.e("CapsureError","System is currently busy.");
    			break;
    		case 0x3324:
    			Log.e("CapsureError","Shutter probably not closed.");
    			break;
    		case 0x3325:
    			Log.e("CapsureError","Preview could not be provided.");
    			break;
    		case 0x3326:
    			// The text here is the constant name, not a sentence as in the other cases.
    			Log.e("CapsureError","ERROR_NOT_CALIBRATED");
    			break;
    		case 0x3327:
    			Log.e("CapsureError","Unknown calibration format.");
    			break;
    		case 0x3328:
    			Log.e("CapsureError","Cyclical Redundancy Check (CRC) error.");
    			break;
    		case 0x3329:
    			Log.e("CapsureError","Data flash error.");
    			break;
    		case 0x332a:
    			Log.e("CapsureError","Zero size for command to bootloader.");
    			break;
    		case 0x332b:
    			Log.e("CapsureError","No access to bootloader error.");
    			break;
    		case 0x332c:
    			Log.e("CapsureError","Missed pixels in measurement.");
    			break;
    		// Reached for gap values, negative shorts and anything above 0x332c; it uses Log.w
    		// with the CapsureError tag, unlike the error-level cases.
    		default:
    			Log.w("CapsureError","An unknown error code was detected");
    	}
    }
    
    /**
     * Toasts a error depending on the resultCode
     * 
     * @param resultCode
     */
    protected static void printError(Context context, short resultCode)
    {
    	// Same code-to-text mapping as logError, but each message is shown as a Toast with
    	// LENGTH_LONG; Toast.makeText needs a thread with a Looper, so call this from the main
    	// thread and not from the stream-reading loop.
    	switch(resultCode)
    	{
    		case 0x3302:   
    			Toast.makeText(context, "Unknown Command; ERROR_UNKNOWN_CMD.", Toast.LENGTH_LONG).show();
    			break;
    		// Success shows nothing, matching logError.
    		case 0x3301:
    			break;
    		case 0x3303:
    			Toast.makeText(context, "Could not read all the data; ERROR_NOT_ALL_READ.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3304:
    			Toast.makeText(context, "Sensor error; ERROR_TEMP_SENSOR.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3305:
    			Toast.makeText(context, "Paramater is out of range; ERROR_PARAM_OUT_OF_RANGE.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3306:
    			Toast.makeText(context, "Flashing error; ERROR_NAND_FLASH.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3307:
    			Toast.makeText(context, "Camera interrupt failure.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3308:
    			Toast.makeText(context, "Camera communication error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3309:
    			Toast.makeText(context, "Bootlader MAX size exceeded.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x330A:
    			Toast.makeText(context, "Calibration error for LED.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x330B:
    			Toast.makeText(context, "Could not open the file.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3310:
    			Toast.makeText(context, "File deletion error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3311:
    			Toast.makeText(context, "File write error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3312:
    			Toast.makeText(context, "File read error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3313:
    			Toast.makeText(context, "Could not close file.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3314:
    			Toast.makeText(context, "Could not access the file directory.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3315:
    			Toast.makeText(context, "The wrong window mode is enabled.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3316:
    			Toast.makeText(context, "The index provided in not available or not in range.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3317:
    			Toast.makeText(context, "The fandeck name provided does not exist.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3318:
    			Toast.makeText(context, "The data is not available.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3319:
    			Toast.makeText(context, "Undefined Error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x331A:
    			Toast.makeText(context, "Camera is the wrong version.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x331B:
    			Toast.makeText(context, "No light detected.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x331C:
    			Toast.makeText(context, "No interrupt detected for M1 / M2.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x331D:
    			Toast.makeText(context, "Ambient light error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x331E:
    			Toast.makeText(context, "Calibration of the device has expired.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x331F:
    			Toast.makeText(context, "USB Recovery error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3320:
    			Toast.makeText(context, "Calibration data corrupt / invalid.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3321:
    			// Unlike logError, this code is shown the same way as the error codes, with no
    			// warning distinction.
    			Toast.makeText(context, "Calibration data has expired. Calibration should be remeasured.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3322:
    			Toast.makeText(context, "File system error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3323:
    			Toast.makeText(context, "System is currently busy.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3324:
    			Toast.makeText(context, "Shutter probably not closed.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3325:
    			Toast.makeText(context, "Preview could not be provided.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3326:
    			Toast.makeText(context, "ERROR_NOT_CALIBRATED", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3327:
    			Toast.makeText(context, "Unknown calibration format.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3328:
    			Toast.makeText(context, "Cyclical Redundancy Check (CRC) error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x3329:
    			Toast.makeText(context, "Data flash error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x332a:
    			Toast.makeText(context, "Zero size for command to bootloader.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x332b:
    			Toast.makeText(context, "No access to bootloader error.", Toast.LENGTH_LONG).show();
    			break;
    		case 0x332c:
    			Toast.makeText(context, "Missed pixels in measurement.", Toast.LENGTH_LONG).show();
    			break;
    		// Any unlisted code, including the 0x330C to 0x330F gap, shows one generic message
    		// with no number, so the actual value is only visible through logError.
    		default:
    			Toast.makeText(context, "An unknown error code was detected", Toast.LENGTH_LONG).show();
    	}
    }
}
