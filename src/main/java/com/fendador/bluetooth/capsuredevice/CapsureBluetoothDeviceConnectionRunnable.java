package com.fendador.bluetooth.capsuredevice;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

class CapsureBluetoothDeviceConnectionRunnable implements Runnable
{
	DataInputStream dataInputStream;
	int incomingMessageLength;
	protected static boolean connectionActive = true;
	private volatile boolean active = true;
	Handler capsureDeviceConnectionHandler;
	short preamble;
	protected static String tag = "CapsureConnectionRunnable";

	/**
	 * Creates an instance of the CapsureBluetoothDeviceConnectionRunnable class
	 * 
	 * @param capsureDeviceConnectionHandler	Handler instance for the Capsure Bluetooth Device connection
	 * @param dataInputStream					Data Input Stream for the Capsure Bluetooth Device connection
	 */
	protected CapsureBluetoothDeviceConnectionRunnable(Handler capsureDeviceConnectionHandler, DataInputStream dataInputStream)
	{
		this.capsureDeviceConnectionHandler = capsureDeviceConnectionHandler;
		this.dataInputStream = dataInputStream;
		connectionActive = true;
	}
	
	/**
	 * Method to stop connection to Bluetooth inputStream
	 */
	protected void deactivateRunnable()
	{
		try {
			// The flag is cleared before the stream is closed so that the read the loop is blocked
			// in fails while the loop condition is already false.
			active = false;
			connectionActive = false;
			this.dataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  The runnable method attached to a seperate thread that parses the incoming bluetooth data 
	 */
	@Override
	public void run()
	{
		// connectionActive is static, so it is shared by every instance; constructing a new
		// runnable sets it back to true for all of them.
		while(connectionActive && active)
		{
			try {
				preamble = dataInputStream.readShort();
				// Any other preamble value is dropped and the loop reads the next two bytes, so a
				// stream that slips off alignment resyncs only when these two bytes happen to line
				// up again.
				switch(preamble){						//Determine whether the incoming bluetooth characters correspond to a command or message
				// DataInputStream.readShort reads big-endian, so the bytes 0x55 0xAA arrive as
				// 21930 and 0x55 0xBB as 21947.
				case CapsureBluetoothDeviceCommand.COMMAND_PREAMBLE:								//Command preamble (0x55AA)
					readCommandResponse();
					break;
				case 21947:								//Message preamble (0x55BB)
					readMessageResponse();
					break;
				}
			} catch (IOException e) {
				if(active)
				{
					connectionActive = false;
					handleMessage(CapsureBluetoothDeviceMessageCode.MSG_BT_OFF.getCommandCode());
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses Capsure Command Bluetooth reponse packets
	 */
    private void readCommandResponse() 
    {
    	// These defaults are what gets queued if the read fails before the header is complete.
    	int commandLength = -1;
        short commandCode = CapsureBluetoothDeviceCommandCode.CMD_INVALID_CMD.commandCode;										//Initialise variables
        short resultCode = CapsureBluetoothDeviceResultCode.ERROR_UNDEFINED.getResultCode();	
        byte [] commandPayloadBytes = null;
        ByteBuffer commandPayloadBuffer = null;
        try 
        {
			// The length covers the command code, the result code and the payload, but not the
			// preamble or this length field itself.
			commandLength = dataInputStream.readInt();
            commandCode = dataInputStream.readShort();					//Read bluetooth packet in Data stream after the preamble
            resultCode = dataInputStream.readShort();

            // Example: a length of 10 leaves 10 - 2 - 2 = 6 payload bytes; a length of 4 or less
            // leaves no payload and the buffer stays null.
            int commandPayloadLength = commandLength - 2 - 2;						//Remove both command and result code from length
            
            if(commandPayloadLength > 0)
            {
		        commandPayloadBytes = readPayload(commandPayloadLength);		//Filling a byte array with specific length of Capsure Bluetooth payload
                commandPayloadBuffer = ByteBuffer.allocate(commandPayloadBytes.length);		//Create a new buffer with the incoming buffersize (position(0))
                // The put moves the buffer position to the end of the data, so it is set back to 0
                // before anyone reads it.
                commandPayloadBuffer.put(commandPayloadBytes); 			//Write the payload into the buffer (position(x))
                commandPayloadBuffer.position(0); 						//Set the position back to the start of the buffer position(0)
            }
        }
        catch (IOException e) 
        {
			e.printStackTrace();
        }
        // A command is queued even after an IOException, carrying whatever fields were read before
        // the failure.
        CapsureBluetoothDeviceCommand.commandQueue.add(new CapsureBluetoothDeviceGenericCommand(commandCode, resultCode, commandLength, commandPayloadBuffer));
    }

    /**
     * Reads the given number of payload bytes, growing the buffer only as data arrives
     */
    private byte[] readPayload(int length) throws IOException
    {
        // Reading in chunks of at most 8192 bytes means a large length from the device is not
        // allocated in one go before the data actually arrives.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream payload = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while(remaining > 0)
        {
            // A single read may return fewer bytes than requested, so the loop keeps reading until
            // remaining reaches 0.
            int read = dataInputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            // A negative count means the stream ended before the announced length was read.
            if(read < 0)
            {
                throw new EOFException();
            }
            payload.write(chunk, 0, read);
            remaining -= read;
        }
        return payload.toByteArray();
    }

    /**
     * Parses Capsure Message Bluetooth reponse packets
     */
    private void readMessageResponse() 
    {
    	try
    	{
	    	// The message length is read only to consume it, because the messages handled here
	    	// carry fixed fields.
	    	dataInputStream.readInt();
	        short messageCode = dataInputStream.readShort();
	        
	        if(messageCode == CapsureBluetoothDeviceMessageCode.MSG_DELETE_RECORD.messageCode)		//Checks if the message code corresponds to a measurement that has been deleted
	        {
	        	// MSG_DELETE_RECORD carries one extra short with the record index, and it has to
	        	// be consumed here before the next preamble can be read.
	        	CapsureBluetoothDevice.deletionIndex = dataInputStream.readShort();			//Update the record index of the deleted measurement
	        }
	             
	       handleMessage(messageCode);
    	}
        catch (IOException e) 
        {
           e.printStackTrace();
        }

    }

    /**
     * Passes the message code on to the connection handler
     * 
     * @param messageCode
     */
    private void handleMessage(short messageCode)
    {
    	// The message code is used as Message.what, so the handler tells messages apart by that
    	// code alone.
    	Message message = capsureDeviceConnectionHandler.obtainMessage(messageCode);
    	capsureDeviceConnectionHandler.sendMessage(message);
    }
    
}
