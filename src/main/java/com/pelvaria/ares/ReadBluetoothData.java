/*
 * A background thread that reads a Bluetooth socket's input stream into a reused 1024-byte buffer.
 * It hands each positive-length read to the callback until cancel clears the volatile run flag. A
 * null socket, or a failure to get the stream, ends the thread at once.
 */
package com.pelvaria.ares;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class ReadBluetoothData extends Thread
{
	private final BluetoothSocket socket;
	private final ReceiveCallback callback;
	private volatile boolean shallRun;

	public ReadBluetoothData(BluetoothSocket sock, ReceiveCallback cb)
	{
		socket = sock;
		callback = cb;
	}

	public void run()
	{
		if (socket == null)
		{
			return;
		}

		shallRun = true;
		InputStream workingStream;
		try
		{
			workingStream = socket.getInputStream();
		}
		catch (IOException e)
		{
			return;
		}
		byte[] workingBuffer = new byte[1024];
		while (shallRun)
		{
			int read = 0;
			try
			{
				read = workingStream.read(workingBuffer);
				if (read <= 0)
				{
					continue;
				}
			}
			catch (IOException e)
			{
				continue;
			}
			if (callback != null)
			{
				// The copy is trimmed to the bytes actually read, so the callback gets its own
				// array while the buffer is reused.
				callback.receiveData(Arrays.copyOf(workingBuffer, read));
			}
		}
	}

	public void cancel()
	{
		shallRun = false;
	}

	public interface ReceiveCallback
	{
		void receiveData(byte[] data);
	}
}
