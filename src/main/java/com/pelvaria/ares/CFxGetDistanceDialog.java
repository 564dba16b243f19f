package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Dialog that opens an RFCOMM link to the device at the given address, sends a measure command on
 * each "Get Distance" press while no answer is awaited and shows the answer line in a read-only
 * text field.
 */
public class CFxGetDistanceDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	private volatile BluetoothSocket m_btSocket = null;
	private Thread m_ReadThread = null;
	private String m_sDeviceAddress = "";
	private EditText m_editText;
	private double m_dResult;
	private static String TAG = "CFxGetDistanceDialog";
	
	//ctor
	public CFxGetDistanceDialog(String sDevAddr)
	{
		m_sDeviceAddress = sDevAddr;
        
        // Created in the constructor, so it is bound to the constructing thread's looper. The
        // reader thread posts its text here because only that thread may touch m_editText.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {            	
                String s  = (String) msg.obj;
                m_editText.setText(s);                	
            }
        };
	}

	// The system recreates the dialog with this constructor; the address comes from the arguments.
	public CFxGetDistanceDialog()
	{
		this("");
	}

	public static CFxGetDistanceDialog newInstance(String sDevAddr)
	{
	    CFxGetDistanceDialog dialog = new CFxGetDistanceDialog(sDevAddr);
	    Bundle args = new Bundle();
	    args.putString("address", sDevAddr);
	    dialog.setArguments(args);
	    return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		if (getArguments() != null)
			m_sDeviceAddress = getArguments().getString("address");

		final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
		
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setTitle("Get Distance");

		// Add action buttons
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Get Distance", (DialogInterface.OnClickListener)null);
		// The listener is attached to the Button itself after show, which bypasses AlertDialog's
		// auto-dismiss, so the dialog stays open for repeated measurements.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
	        @Override
	        public void onShow(DialogInterface dialog1)
	        {
	            Button getDistanceButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	            getDistanceButton.setOnClickListener(new View.OnClickListener()
	            {
					@Override
					public void onClick(View v)
					{
						// One measurement at a time: a second reader would share the stream with the first.
						if (m_ReadThread != null && m_ReadThread.isAlive())
							return;
						String s = new String("g\r\n");
						WriteBluetoothData(s);
						ReadBluetoothData();
					}
				});
	        }
	    });
		// The dialog is not cancelable, so Exit is the button path that closes the socket.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", this);

		EditText editText = new EditText(activity);
		editText.setFocusable(false);
		editText.setClickable(false);
		dialog.setView(editText);

		// Must be set before connectToDevice, whose status and errors the handler writes into this
		// field.
		m_editText = editText;

		//try to connect to device; the connect blocks, so it runs off the UI thread
		new Thread(this::connectToDevice).start();

		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE) {}
		
		//exit
		else if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			disconnectFromDevice();
		}
	}

	// A recreated dialog connects again, so the socket of this one is closed.
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		disconnectFromDevice();
	}

	private void disconnectFromDevice()
	{
		if (m_btSocket != null) //If the btSocket is busy
		{
			try { m_btSocket.close(); } //close connection
			catch (IOException e) { }
		}		
	}

	private void connectToDevice()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();// get the mobile bluetooth device
		BluetoothDevice dispositivo = btAdapter.getRemoteDevice(m_sDeviceAddress);// get the remote device for the stored address


		try
		{
			// This is the standard Serial Port Profile UUID.
			m_btSocket = dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}
		catch (Exception e)
		{
			mHandler.obtainMessage(0, "No connection was made! Exception: " + e.getMessage()).sendToTarget();
			mHandler.post(this::dismiss);
		}

		try
		{
			if (m_btSocket != null)
				m_btSocket.connect();// start connection
		}
		catch (IOException e)
		{
			mHandler.obtainMessage(0, "No connection was made! Exception: " + e.getMessage()).sendToTarget();

			try
			{
				m_btSocket.close();
			}
			catch (IOException e2){ }
			
			return;
		}

		if(m_btSocket != null)
		{
			m_btSocket.toString();
			mHandler.obtainMessage(0, "connection established").sendToTarget();
		}
		
		return;
	}


	private void WriteBluetoothData(String data) //Method to write to the connected device
	{

		// Commands go only to a connected device whose name contains the tag checked here.
		// Otherwise the call does nothing.
		if (m_btSocket != null && m_btSocket.isConnected() && m_btSocket.getRemoteDevice().getName().contains("DISTO"))
		{
			try
			{
				OutputStream outStream = m_btSocket.getOutputStream();
				byte[] byteString = data.getBytes();
				 outStream.write(byteString);
				 outStream.flush();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void ReadBluetoothData() //Method to read from the connected device
	{

		if (m_btSocket != null && m_btSocket.isConnected() && m_btSocket.getRemoteDevice().getName().contains("DISTO"))
		{
			final InputStream inpStream;
			final int buffsize = 100 * 1024;
			
			try
			{
				inpStream = m_btSocket.getInputStream();
			}
			catch (IOException e)
			{
				return;
			}

			// Each press starts a new reader thread that handles exactly one answer line and then
			// ends.
			Thread readThread = new Thread()	
			{
				int bytes; // bytes returned from read()

				byte[] buffer = new byte[buffsize];
						
				StringBuilder builder = new StringBuilder();	
				
				@Override
				public void run()
				{
					// Read until one complete answer line has arrived
					while (true)
					{   
						try
						{
						// Read from the InputStream
						bytes = inpStream.read(buffer,0,1024);
						String readed = new String(buffer, 0, bytes);
						
						builder.append(readed);
						String sTemp = builder.toString();
						// An answer is complete only when the accumulated text ends in CR LF.
						// Partial reads keep appending.
						if(sTemp.endsWith("\r\n"))
						{
							String result;
							
							// Lines starting with "@" or "E" are shown unparsed.
							if(sTemp.startsWith("@") || sTemp.startsWith("E"))
								result = builder.toString();
							else
							{
								double res = ConvertResult(sTemp);
								// ConvertResult signals failure with negative codes, so a negative
								// measurement is also reported as invalid.
								if (res < 0)
									result = "Invalid Result Format. Code = " + res;
								else
								{
									m_dResult = res;
									result = String.valueOf(m_dResult);
								}
							}
						
							// Send the obtained bytes to the UI activity						
							Message msgu = mHandler.obtainMessage(0,result);
							mHandler.sendMessage(msgu);		
							builder.delete(0,builder.length());
							//clear input stream
							WriteBluetoothData("cr\r\n");							
							sTemp = "";
							// After reporting, "cr\r\n" is sent and its one-line reply is read and
							// discarded so it cannot prefix the next answer.
							do
							{
								bytes = inpStream.read(buffer,0,1024);
								sTemp = sTemp + new String(buffer, 0, bytes);
							} while (! sTemp.endsWith("\r\n"));							
							
							return;
						}
						}
						catch (IOException e)
						{
							// On a read error the partial answer is dropped and nothing is posted.
							builder.delete(0, builder.length());
							Log.e(TAG, "error reading bluetooth input stream", e);
							return;
						}
					}
				}
				};
				
			m_ReadThread = readThread;
			readThread.start();
			
		}
	}

	/**
	 * Returns the scaled value. It returns -1 for empty input, -2 when the " 51.." block is
	 * missing, and -4 on any parse error.
	 */
	private double ConvertResult(String str)
	{
		try
		{
		double result = 0;
		if(str.isEmpty())
		{		
			Log.d(TAG, "empty string in result");
			return -1;
		}

		final String resString = " 51..";

		
		int index = str.lastIndexOf(resString);
		if (index < 0 ) 
		{
			Log.d(TAG, "\" 51\" code not found in result");
			return -2;
		}
		
		// extract 51.. from and before block
		String measString = str.substring(0, index);
		int len = measString.length();
		// The value starts at offset 7 and the unit digit sits at offset 5 of the text before "
		// 51..". Example: "31..00+00012345 51..." gives 12345 with unit '0', so 12345 / 1000 =
		// 12.345.
		String strRes  = measString.substring((7));
		char unitChar = measString.charAt(5);
		
		result = Double.parseDouble(strRes);
		
		// adjust result
		double div = 1;
		// Unit digits other than 0, 5 and 6 leave the value undivided.
		switch(unitChar) // adjust measurement regarding to unit
		{
			case '0':	div = 1000; break;		
			case '5':	div = 100; break;
			case '6':	div = 10000; break;
		}
		result = result/div;
		
		return result;
		}
		catch (Exception e)
		{
			Log.e(TAG, "result parsing error", e);
			return -4;
		}
	}

	private final Handler mHandler;
}
