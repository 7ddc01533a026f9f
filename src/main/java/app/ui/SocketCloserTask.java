/*
 * Closes a Bluetooth socket from a timer thread unless the shared ResultHolder already has result
 * set. It claims result under the holder's lock before closing, so code that checks result under
 * that lock sees the claim.
 */
package app.ui;

import android.bluetooth.BluetoothSocket;

import com.melnovo.sm2lib.AndroidBth0;

import java.io.IOException;
import java.util.TimerTask;

public final class SocketCloserTask extends TimerTask
{
	private AndroidBth0					 bluetooth;
   private final ResultHolder			 state;
   private final BluetoothSocket     socket;

	public SocketCloserTask(AndroidBth0 bluetooth, ResultHolder state, BluetoothSocket socket)
	{
      this.bluetooth = bluetooth;
		this.state  = state;
      this.socket = socket;
	}

	@Override
   public final void run()
	{
      try
      {
	      synchronized (state)
	      {
            // result is set before close, so it stays set even when close throws; that IOException
            // is swallowed.
            if (!state.result)
		      {
               state.result = true;
               socket.close();
            }
            }
      }
      catch (final IOException e)
	      {
			/**
			 * Nothing more to do here.
			 */
	      e.getMessage();
	      return;
      }
      }
   }
