/**
 * Three parallel tables describe 65 asset files. Entry i of fileNames, fileSizes and fileFlags all
 * refer to the same file, so adding or removing an entry in one array needs the same change at the
 * same index in the other two.
 */
public final class AssetTable
{
    /**
     * Indexes 0 and 1 hold the two tables that TrigMath.initTables reads. The numbered map and spd
     * pairs follow, then the met, col and sound files; several sounds appear in both mid and amr
     * form.
     */
    public static final String[] fileNames = {
            "atan.dat", "sine.dat", "0.0.map", "0.0.spd", "1.0.map", 
            "1.0.spd", "1.1.map", "1.1.spd", "2.0.map", "2.0.spd", 
            "3.0.map", "3.0.spd", "3.1.map", "3.1.spd", "3.2.map", 
            "3.2.spd", "4.0.map", "4.0.spd", "4.1.map", "4.1.spd", 
            "5.0.map", "5.0.spd", "6.0.map", "6.0.spd", "6.1.map", 
            "6.1.spd", "7.0.map", "7.0.spd", "7.1.map", "7.1.spd", 
            "7.2.map", "7.2.spd", "8.0.map", "8.0.spd", "8.1.map", 
            "8.1.spd", "8.2.map", "8.2.spd", "9.0.map", "9.0.spd", 
            "9.1.map", "9.1.spd", "a.met", "f1.dat", "g.met", 
            "v.met", "x.col", "y0.col", "y1.col", 
            "y2.col", "snsht.mid", "sntit.mid", "snvic.mid", "snbst.amr", 
            "snbzk.amr", "sndie.amr", "snexp.amr", "sngun.amr", "snsht.amr", 
            "snbst.mid", "snbzk.mid", "sndef.mid", "sndie.mid", "snexp.mid", 
            "sngun.mid"
    
        };
    /**
     * Byte counts per file. The 720 bytes of sine.dat hold 360 two-byte values, one for each index
     * 0..359 that TrigMath.sin can produce. The 514 bytes of atan.dat hold 257 values, one for
     * each ratio 0..256 from fixedDivide.
     */
    public static final int[] fileSizes = {
        
            514, 720, 0x011f, 0x000e, 0x03f2, 0x0023, 0x03f2, 0x002c, 0x03ba, 0x0035, 
            0x0476, 0x003b, 0x0132, 0x001d, 0x0382, 0x0038, 0x0386, 0x0038, 0x036d, 0x0044, 
            0x02c2, 0x003e, 0x039a, 0x004a, 0x03d6, 0x0053, 0x02aa, 0x0044, 0x02f6, 0x0044, 
            0x043a, 0x0050, 0x0392, 0x0044, 0x023c, 0x0038, 0x03a2, 0x004d, 0x036d, 0x003b, 
            0x0372, 0x0050, 0x020a, 0x051b, 0x004a, 0x004a, 0x0015, 0x001f, 0x001e, 0x0022, 
            0x011a, 0x14d5, 0x0671, 0x06a6, 0x05c6, 0x06a6, 0x06e6, 0x0406, 0x02c6, 0x0175, 
            0x0448,0x04ea, 0x019a, 0x0144,
            
            0x012b
        };
    /**
     * The flag is 1 only for atan.dat, sine.dat, a.met, g.met and v.met.
     */
    public static final byte[] fileFlags = {
            1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 0
        };
    
}
