package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * An {@link android.widget.ListAdapter ListAdapter} which shows a list of available devices.
 */
public final class DeviceListAdapter extends DialogFactory2.ChoiceAdapter
        implements WifiBackend.ScanListener
{
    /**
     * Every read and write of this list locks on the list itself, so the count, the items and a
     * scan merge never interleave.
     */
    private final ArrayList<AdapterSettings> devices = new ArrayList<AdapterSettings>();
    private final Context context;

    /** Wifi scanner back-end. */
    private WifiBackend scanner;


    public DeviceListAdapter(Context context)
    {
        this.context = context;
        this.scanner = WifiBackend.create(0);
    }

    @Override
    public final int getCount()
    {
        synchronized (this.devices)
        {
            return this.devices.size();
        }
    }

    @Override
    public final Object getItem(int position)
    {
        synchronized (this.devices)
        {
            // A position past the end yields null instead of throwing, because hasSelection can
            // clear the list after the view has read the count.
            return position < this.devices.size() ? this.devices.get(position) : null;
        }
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        String title = "";

        synchronized (this.devices)
        {
            // getItem locks the same monitor again; Java monitors are reentrant, so this nesting
            // does not block.
            AdapterSettings device = (AdapterSettings) getItem(position);
            
            if (device != null)
            {
                // Shows the serial in upper-case hex, e.g. 0x1A3 gives "#1A3". A missing item
                // leaves the row empty.
                title = String.format("#%X", device.serial);
            }
        }

        if (view == null)
        {
            view = View.inflate(this.context, android.R.layout.select_dialog_singlechoice, null);
        }

        ((TextView) view).setText(title);
        return view;
    }
    
    @Override
    public final void updateDevices()
    {
        ArrayList<WifiBackend.Peer> result = this.scanner.getPeers();

        synchronized (this.devices)
        {
            // Skip peers whose name does not match the device pattern "direct-melnovo-#XXX".
            for (WifiBackend.Peer peer : result)
            {
                // The prefix match ignores case. Peers without a name are skipped.
                if (peer.name != null && peer.name.toLowerCase().startsWith("direct-melnovo-#"))
                {
                    try
                    {
                        AdapterSettings device = new AdapterSettings();
                        device.kind = 2;
                        // The prefix is 16 characters long, so the rest is the hex suffix. For
                        // example, "DIRECT-Melnovo-#1a3" gives 0x1A3 = 419. A suffix that is not
                        // hex throws NumberFormatException, and the peer is dropped.
                        device.serial = Integer.parseInt(peer.name.substring(16), 16);
                        // The address with its colons removed is read as hex, so
                        // "00:11:22:33:44:55" gives 0x001122334455. A 48-bit value fits in a long.
                        device.address = Long.parseLong(peer.address.replace(":", ""), 16);
                        device.devCaps = 0x100000000L;
                        
                        boolean exists = false;

                        // Check if this device has been found already.
                        for (AdapterSettings inList : this.devices)
                        {
                            // A device counts as a duplicate only when both the serial and the
                            // address match. Repeated scans therefore never add the same peer
                            // twice. Entries stay until hasSelection clears the list.
                            if (device.serial == inList.serial &&
                                device.address == inList.address)
                            {
                                exists = true;
                            }
                        }

                        if (!exists)
                        {
                            this.devices.add(device);
                        }

                    }
                    catch (ClassCastException e1) {}
                    catch (NumberFormatException e2) {}
                }
            }
        }

        notifyDataSetInvalidated();
    }

    @Override
    public final boolean hasSelection()
    {
        synchronized (this.devices)
        {
            this.devices.clear();
        }
        
        this.selectedIndex = -1;
        notifyDataSetChanged();
        // The listener is registered before the scan starts, so no early results are lost. The
        // method returns true only when start reports 0.
        WifiBackend.addListener(this);
        return this.scanner.startDiscovery() == 0;
    }
    
    @Override
    public final void onSelectionChanged()
    {
        WifiBackend.removeListener(this);
        this.scanner.stopDiscovery();
    }

    @Override
    public final boolean isMultiple()
    {
        return this.scanner != null;
    }
}
