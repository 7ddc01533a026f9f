/*
 * Keeps named presets, each a list of entries with lower and upper limits, for the live items of
 * one service, and stores them in a private file per ECU id. The constructor makes entries for
 * items whose flags have 0x1 and 0x2 set and 0x4 clear, then starts with one empty preset titled
 * with the given name. load replaces every preset from the file, resolving each stored id through
 * findEntry or, failing that, loadEntry. save writes the presets back only while dirty is set.
 * Presets hold copies of entries, so editing a preset's limits leaves the shared entries list
 * untouched.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import com.melnovo.R;
import com.melnovo.ServiceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class PresetStore
{
    /* -- All global -- */
    final ServiceInfo      service;
    /**
     * Entries built by the constructor and by loadEntry. Constructor entries come in item order.
     * isSelectable treats its argument as a position in this list.
     */
    ArrayList<PresetEntry> entries;
    /**
     * Number of live items the service reported when the store was built; loadEntry scans only
     * this range.
     */
    final int              entryCount;
    /**
     * Index into presets; load sets it back to 0 when the stored value is not below the stored
     * preset count.
     */
    int                    currentPreset;
    /* -- Preset store -- */
    ArrayList<Preset>      presets;
    /**
     * Read from the file and written back to it as is; no method here changes it.
     */
    private int            savedOffset;
    // True if any entry changed
    boolean                dirty;
    // Title of the default preset
    private String         name = "<temporary>";

    /* Create stores */
    public PresetStore( long id, String name )
    {
        this.name = name;
        this.service = new ServiceInfo( id );
        /* - */
        this.entries = new ArrayList<PresetEntry>();
        this.entryCount = this.service.getLiveItemCount();
        /* Collect */
        int flags;
        // Bit 0x40 of the flags marks a header entry. Example: flags 0x43 give a header entry,
        // while 0x07 is skipped because bit 0x4 is set.
        for ( int i = 0; i < this.entryCount; ++i )
        {
            flags = this.service.getItemFlags( i );
            if ( ( flags & 0x1 ) != 0 && ( flags & 0x2 ) != 0 && ( flags & 0x4 ) == 0 )
            {
                PresetEntry entry = new PresetEntry( true,
                                                     i,
                                                     this.service.getItemId( i ),
                                                     this.service.getItemMin( i ),
                                                     this.service.getItemMax( i ),
                                                     ( flags & 0x40 ) != 0 );
                this.entries.add( entry );
            }
        }
        // One default preset always exists, so currentPreset 0 is valid before any load.
        this.resetPresets();
        /* - */
        this.dirty = false;
    }
    /* Create first empty preset with default name */
    private void resetPresets()
    {
        // Also called by load on any read error, which throws away every preset read before the
        // failure.
        this.currentPreset = 0;
        this.presets = new ArrayList<Preset>();
        /*- */
        Preset preset = new Preset( this.name );
        this.presets.add( preset );
    }
    /* Get entry by id */
    final PresetEntry findEntry( int id )
    {
        // Linear scan by item id, not by position; it returns the first match, or null when no
        // entry matches.
        PresetEntry res;
        for ( Iterator<PresetEntry> iterator = this.entries.iterator(); iterator.hasNext(); )
        {
            res = iterator.next();
            if ( res.id == id )
            {
                return res;
            }
        }
        return null;
    }
    /* Load past entry by adding to current */
    private PresetEntry loadEntry( int id )
    {
        // Adds an entry for an item the constructor skipped. It accepts only items with 0x2 set
        // and 0x1 and 0x4 clear, so an item already accepted by the constructor never passes here.
        // The new entry is appended to entries, so later findEntry calls reuse it. It returns null
        // when no such item exists.
        PresetEntry entry;
        int flags;
        /* Scan all possible item */
        for ( int i = 0; i < this.entryCount; ++i )
        {
            if ( this.service.getItemId( i ) != id )
                continue;
            flags = this.service.getItemFlags( i );
            if ( ( flags & 0x4 ) != 0 || ( flags & 0x2 ) == 0 || ( flags & 0x1 ) != 0 )
            {
                continue;
            }
            entry = new PresetEntry( true,
                                     i,
                                     this.service.getItemId( i ),
                                     this.service.getItemMin( i ),
                                     this.service.getItemMax( i ),
                                     ( flags & 0x40 ) != 0 );
            this.entries.add( entry );
            return entry;
        }
        return null;
    }
    /* Load presets from file */
    public final void load( BaseReportActivity ctx )
    {
        FileInputStream fis = null;
        DataInputStream dis;
        int presetCount;
        /* Reset use data */
        this.presets = new ArrayList<Preset>();
        try
        {
            /* Read data */
            fis = ctx.openFileInput( "preset_" + this.service.getEcuId() + ".dat" );
            dis = new DataInputStream( new BufferedInputStream( fis ) );
            // The header holds the preset count, the current index and the saved offset, followed
            // by 32 reserved ints. This matches the order save writes.
            presetCount = dis.readInt();
            this.currentPreset = dis.readInt();
            this.savedOffset = dis.readInt();
            /* Reserved */
            for ( int i = 0; i < 32; ++i )
            {
                dis.readInt();
            }
            /* Validate current index */
            if ( this.currentPreset >= presetCount )
            {
                this.currentPreset = 0;
                throw new IOException();
            }
            String title;
            PresetEntry entry, other;
            /* Read */
            for ( ; presetCount-- > 0; )
            {
                title = dis.readUTF();
                Preset p = new Preset( title );
                int j = dis.readInt();
                for ( ; j-- > 0; )
                {
                    int id = dis.readInt();
                    double min = dis.readDouble();
                    double max = dis.readDouble();
                    // Existing
                    other = this.findEntry( id );
                    if ( other == null )
                        other = this.loadEntry( id );
                    // Clone
                    if ( other != null )
                    {
                        // The copy keeps the item's availability, column, id and header from the
                        // known entry, but takes its limits from the file.
                        entry = new PresetEntry( other.available,
                                                 other.columnIndex,
                                                 other.id,
                                                 min,
                                                 max,
                                                 other.header );
                        p.add( entry );
                    }
                }
                this.presets.add( p );
            }
        }
        catch ( IOException e )
        {
            // Any read error, including truncated data, falls back to one empty default preset
            // with currentPreset 0.
            this.resetPresets();
        }
        finally
        {
            if ( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
        /* Clear flag */
        this.dirty = false;
    }
    /* Save presets to file */
    public final void save( BaseReportActivity ctx )
    {
        // no changes?
        if ( !this.dirty )
            return;
        // write to file
        FileOutputStream fos = null;
        DataOutputStream dos;
        String path;
        /* Collect data */
        try
        {
            // Nothing is written unless dirty. The flag is cleared only once the file is written;
            // a failed write keeps the old file and is told to the user.
            path = "preset_" + this.service.getEcuId() + ".dat";
            // The data goes to path.new first. The old file is deleted and the new one renamed
            // over it only after every byte is written and the stream is closed.
            fos = ctx.openFileOutput( path + ".new", Context.MODE_PRIVATE );
            dos = new DataOutputStream( new BufferedOutputStream( fos ) );
            // The header order must match what load reads: count, current index, saved offset.
            dos.writeInt( this.presets.size() );
            dos.writeInt( this.currentPreset );
            dos.writeInt( this.savedOffset );
            /* Reserved */
            for ( int i = 0; i < 32; ++i )
            {
                // Reserved slots are written as zeros; load reads them and discards them.
                dos.writeInt( 0 );
            }
            /* Write sets */
            PresetEntry entry;
            Preset preset;
            for ( Iterator<Preset> p = this.presets.iterator(); p.hasNext(); )
            {
                preset = p.next();
                dos.writeUTF( preset.title );
                dos.writeInt( preset.size() );
                // Each entry is written as an id and two doubles, lower before upper, which is the
                // order load reads them in.
                for ( int j = 0; j < preset.size(); ++j )
                {
                    entry = preset.get( j );
                    dos.writeInt( entry.id );
                    dos.writeDouble( entry.lower );
                    dos.writeDouble( entry.upper );
                }
            }
            dos.flush();
            // Closing flushes the buffer and closes fos. This must happen before the delete and
            // rename so the .new file is complete.
            dos.close();
            ctx.deleteFile( path );
            ctx.getFileStreamPath( path + ".new" ).renameTo( ctx.getFileStreamPath( path ) );
            /* Clear */
            this.dirty = false;
        }
        catch ( IOException e )
        {
            // The user sees string rep_err11. dirty stays set, so a later save call tries again.
            Toast.makeText( ctx, R.string.rep_err11, Toast.LENGTH_SHORT ).show();
        }
        finally
        {
            if ( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
    }
    /* Check if current preset contains all possible entries from TOC */
    public final boolean isCurrentComplete()
    {
        // Compares sizes only: true when the current preset has as many entries as entries, for
        // example 12 of 12, without checking which ids they are.
        return this.presets.get( this.currentPreset ).size() == this.entries.size();
    }
    /* Check if preset contains item */
    public static boolean containsEntry( Preset preset, int id )
    {
        // Linear scan by id; true as soon as any entry matches.
        for ( Iterator<PresetEntry> iterator = preset.iterator(); iterator.hasNext(); )
        {
            if ( iterator.next().id == id )
            {
                return true;
            }
        }
        return false;
    }
    /* Check if item is in current preset */
    public final boolean currentContains( int id )
    {
        return containsEntry( this.presets.get( this.currentPreset ), id );
    }

    /**
     * The item's availability, column, id and header are fixed. The lower and upper limits can
     * change, and they are the only values the file stores besides the id.
     */
    final class PresetEntry
    {
        /* Last managing allocation */
        private PresetStore       owner = PresetStore.this;
        //
        public final boolean      available;
        /**
         * Service item index the entry was built from.
         */
        public final int          columnIndex;
        public final int          id;
        /**
         * Set from item flag 0x40.
         */
        public final boolean      header;
        public double             lower;
        public double             upper;

        public PresetEntry( boolean available, int columnIndex, int id, double lower, double upper, boolean header )
        {
            this.available = available;
            this.columnIndex = columnIndex;
            this.id = id;
            this.lower = lower;
            this.upper = upper;
            this.header = header;
        }
    }

    /**
     * A titled, ordered list of entry copies. The title is written with writeUTF, so an encoded
     * title over 65535 bytes makes save fail with an IOException.
     */
    final class Preset
            extends ArrayList<PresetEntry>
    {
        /* Last managing allocation */
        private PresetStore owner = PresetStore.this;
        // Reference
        String              title;

        public Preset( String title )
        {
            super();
            this.title = title;
        }
    }

    /* Add copy of entry to preset */
    final void addCopy( Preset preset, PresetEntry entry )
    {
        // Adds a fresh PresetEntry, so changing limits in the preset leaves the source entry
        // unchanged. This method does not set dirty.
        preset.add( new PresetEntry( entry.available,
                                     entry.columnIndex,
                                     entry.id,
                                     entry.lower,
                                     entry.upper,
                                     entry.header ) );
    }
    /* Remove entry */
    final boolean removeEntry( Preset preset, int id )
    {
        // Removes only the first entry with this id. It sets dirty and returns true only when
        // something was removed.
        boolean res = false;
        PresetEntry entry;
        for ( int i = 0; i < preset.size(); ++i )
        {
            entry = preset.get( i );
            if ( entry.id == id )
            {
                preset.remove( i );
                res = true;
                this.dirty = true;
                break;
            }
        }
        return res;
    }
    /* Check if header and all items under it are in current preset */
    public final boolean isSelectable( int id )
    {
        // header?
        if ( this.entries.get( id ).header )
        {
            // For a header at this position, the loop checks the entries that follow until the
            // next header; the result is true only if the current preset holds every one of them.
            // A header with nothing under it returns true, and a non-header returns false.
            // Example: entries [H, a, b, H2] with the preset holding a and b give true for 0.
            Preset preset = this.presets.get( this.currentPreset );
            // contains all
            for ( int i = id + 1; i < this.entries.size(); ++i )
            {
                PresetEntry entry = this.entries.get( i );
                if ( entry.header )
                    break;
                if ( !containsEntry( preset, entry.id ) )
                    return false;
            }
            return true;
        }
        return false;
    }
}
