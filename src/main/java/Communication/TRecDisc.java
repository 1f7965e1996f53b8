/*
 * Parses a binary record-description packet into a header and a list of field descriptors, then
 * uses them to build and query a database table. AlterDataTable takes a connection from DbSet and
 * locks it. It makes sure the field-type table exists and creates the data table with its
 * primary-key columns when absent. It then adds each described column that is missing and upserts
 * that column's type row, which the shared DbFieldTypesCache singleton guards. Bit fields with
 * ArrayLen above 1 become one column per bit, named by getBitFieldName, and selectTable expands
 * them the same way, so its columns follow FieldDisc order.
 */
package Communication;

import Datatable.DbConnection;

import DbSet.DbSet;

import Def.Def;

import Utils.Settings;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Record description received from the master
 */
public class TRecDisc {
    /**
     * Raw first byte of the packet, copied as-is.
     */
    public byte RdWr;
    /**
     * Taken from a 15-byte slot and trimmed; used as the table name and as the first key of each
     * field-type row.
     */
    public String DbId;
    public String Name;
    /**
     * Kept in the order the entries appear in the packet; selectTable and getSizeInBytes walk it
     * in this order.
     */
    public List<TFieldDisc> FieldDisc = new ArrayList<TFieldDisc>();
    public List<Object[]> data = null;
    
    /**
     * Copies the header of first and builds a new list with adds in front of first's fields;
     * objectNum is copied from first and does not count adds.
     */
    TRecDisc(TRecDisc first, List<TFieldDisc> adds) {
        RdWr = first.RdWr;
        DbId = first.DbId;
        Name = first.Name;
        objectNum = first.getObjectNum();
        FieldDisc = new ArrayList<TFieldDisc>();
        for (TFieldDisc f : adds) {
            FieldDisc.add(f);
        }
        for (TFieldDisc f : first.FieldDisc) {
            FieldDisc.add(f);
        }
    }
    
    /**
     * Set by the packet constructor: starts at 4, each bit field adds its ArrayLen, any other
     * field adds 1; e.g. one U16 plus a BIT with ArrayLen 3 gives 4 + 1 + 3 = 8.
     */
    private int objectNum;
    
    public int getObjectNum() {
        return objectNum;
    }
    
    
    
    /**
     * Record table structure definition
     */
    public static class TFieldDisc {
        public byte Type;
        public String Name;
        public byte ArrayLen;
        public byte Visible;
        public byte Decimals;
        public String Unit;
        
        
        
        /**
         * Codes carried in the Type byte; getSizeInBytes and getFieldType switch on them.
         */
        public static final int
            TypU8    = 1, TypU16   = 2, TypU32   = 3, TypU64   = 4,
            TypS8    = 5, TypS16   = 6, TypS32   = 7, TypS64   = 8,
            TypBIT   = 9, TypFloat = 10, TypT_time = 11,
            TypMyTime = 12, TypStr = 13, TypEnum = 14
            ;
        
        /**
         * Get name of bit field from this field
         * @param num Number of bit (0..)
         * @return String name based on this field name + bit order
         */
        public String getBitFieldName(int num) {
            // The bit index is shown 1-based and padded to two digits: Name "Alarm" with num 0
            // gives "Alarm_01", with num 9 gives "Alarm_10".
            return Name + "_" + myFormatter.format(num + 1);
        }
        
        /**
         * Size of this field
         * @return Size of the field in bytes
         */
        public int getSizeInBytes() {
            // Element size times ArrayLen, except bit fields, which are packed.
            switch(Type) {
                case TypU8:
                case TypS8:
                case TypEnum:
                    return 1 * ArrayLen;
                case TypU16:
                case TypS16:
                    return 2 * ArrayLen;
                case TypU32:
                case TypS32:
                    return 4 * ArrayLen;
                case TypU64:
                case TypS64:
                    return 8 * ArrayLen;
                case TypBIT:
                    // Bits are packed eight per byte, rounded up: ArrayLen 10 gives (10 + 7) / 8 =
                    // 2 bytes.
                    return (ArrayLen + 7) / 8;
                case TypFloat:
                    return 4 * ArrayLen;
                case TypT_time:
                case TypMyTime:
                    return 8 * ArrayLen;
                case TypStr:
                    return 1 * ArrayLen;
            }
            // Unknown type codes count as zero bytes.
            return 0;
        }

    }

    /**
     * Builds a scalar descriptor with ArrayLen 1; Visible and Decimals stay 0 and Unit stays null.
     */
    public static TFieldDisc createField(String Name, int Type)
    {
        TFieldDisc field = new TFieldDisc();
        field.Name = Name;
        field.Type = (byte) Type;
        field.ArrayLen = 1;
        return field;
    }
    

    /**
     * Parses a record description from the given packet
     */
    public TRecDisc(byte[] packet) {
        // Layout: byte 0 RdWr, bytes 1-15 DbId, bytes 16-47 Name, then 34-byte field entries from
        // offset 48 to the packet end; strings use the platform default charset and are trimmed.
        int len = 0;
        RdWr = packet[len++];
        DbId = new String(Arrays.copyOfRange(packet, len, len + 15)).trim();
        len += 15;
        Name = new String(Arrays.copyOfRange(packet, len, len + 32)).trim();
        len += 32;
        objectNum = 4;
        while (len < packet.length) {
            TFieldDisc field = new TFieldDisc();
            field.Type = packet[len++];
            field.Name = new String(Arrays.copyOfRange(packet, len, len + 22)).trim();
            len += 22;
            field.ArrayLen = packet[len++];
            field.Visible = packet[len++];
            field.Decimals = packet[len++];
            field.Unit = new String(Arrays.copyOfRange(packet, len, len + 8)).trim();
            len += 8;
            // A bit field counts one object per bit, matching the per-bit columns made in
            // AlterDataTable.
            if (field.Type == TFieldDisc.TypBIT) {
                objectNum += field.ArrayLen;
            } else {
                objectNum++;
            }
            FieldDisc.add(field);
        }
    }
    
    /**
     * SQL column type used when adding the column; strings take ArrayLen as length, e.g. ArrayLen
     * 20 gives "varchar(20) DEFAULT ''", and unknown codes give an empty string.
     */
    public String getFieldType(TFieldDisc field) {
        switch(field.Type) {
            case TFieldDisc.TypU8:
            case TFieldDisc.TypU16:
            case TFieldDisc.TypS8:
            case TFieldDisc.TypS16:
            case TFieldDisc.TypS32:
            case TFieldDisc.TypBIT:
            case TFieldDisc.TypEnum:
                return "INT DEFAULT 0";
            case TFieldDisc.TypU32:
            case TFieldDisc.TypU64:
            case TFieldDisc.TypS64:
                return "BIGINT DEFAULT 0";
            case TFieldDisc.TypFloat: 
                return "REAL DEFAULT 0";
            case TFieldDisc.TypT_time:
            case TFieldDisc.TypMyTime:
                return "DATETIME DEFAULT 0";
            case TFieldDisc.TypStr:
                return "varchar(" + field.ArrayLen + ") DEFAULT ''";
        }
        return "";
    }
   
    /** Checks if array contains given string */
    public static boolean hasString(String[] array, String val) {
        // Case-insensitive; null entries in the array simply do not match.
        for(String act : array) {
            if (val.equalsIgnoreCase(act)) return true;
        }
        return false;
    }
    

    /**
     * A null array means the existing names are unknown, so the ALTER is issued anyway; failures
     * of the command are not thrown.
     */
    public static void alterFieldIfNotExists(String[] array, DbConnection con, String db, String field, String type,
            boolean notNull, int sqlTimeOut)
    {
        if ((array == null) || (!hasString(array, field))) {
            con.execCommandNoException(con.alterField(db, field, type, notNull), sqlTimeOut);
        }
    }

    /**
     * On first creation the first FieldTypePrimaryKeynum entries of Def.FieldTypeKeys and
     * Def.FieldTypeTypes form the primary key, and the rest are added by ALTER as not-null
     * columns. Exceptions are logged only, so callers carry on.
     */
    public void createFieldTypeTable(DbConnection con)
    {
        try {
            if (!con.isTableExists(Def.DT_FIELDTYPE_TABLE_NAME))
            {
                String [] primKeys = new String[Def.FieldTypePrimaryKeynum];
                String [] types = new String[Def.FieldTypePrimaryKeynum];                
                for(int i = 0; i < Def.FieldTypePrimaryKeynum; i++)
                {
                    primKeys[i] = Def.FieldTypeKeys[i];
                    types[i] = Def.FieldTypeTypes[i];
                }
                con.createTable(Def.DT_FIELDTYPE_TABLE_NAME, primKeys, types);
                for(int i = Def.FieldTypePrimaryKeynum; i < Def.FieldTypeKeys.length; i++)
                {
                    con.execCommand(con.alterField(Def.DT_FIELDTYPE_TABLE_NAME, Def.FieldTypeKeys[i], Def.FieldTypeTypes[i], true), con.getSqlTimeOut());
                }                
            }
        } catch (Exception ex) {
            Logger.getLogger(TRecDisc.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    /* Insert values to the DB - either new record or update existing
     * Assumes that FieldTypeKeys are in given order - first are private keys 
     */
    private void insertOrUpdate(DbConnection con, String tableName, String [] FieldTypeKeys, String[] values, int privateKeyNum)
    {
            // Keys [A, B, C], values ['x', 'y', 3] and privateKeyNum 2 give cols "A, B, C", pairs
            // "A = 'x', B = 'y', C = 3" and where "A = 'x' and B = 'y'".
            String cols = FieldTypeKeys[0], vals = values[0], pairs = cols + " = " + vals, where = cols + " = " + vals;
            for(int i = 1; i < FieldTypeKeys.length; i++)
            {
                cols += ", " + FieldTypeKeys[i];
                vals += ", " + values[i];
                pairs += ", " + FieldTypeKeys[i] + " = " + values[i];
                if (i < privateKeyNum) where += " and " + FieldTypeKeys[i] + " = " + values[i]; // Private key - same for WHERE
            }
            try {
            // Insert first, which does nothing when the row exists, then update, so new and
            // existing rows both end with these values; values must already be SQL literals.
            String cmd = con.insertIfNotExists(tableName, cols, vals);
            con.execCommand(cmd, con.getSqlTimeOut());            
            cmd = "UPDATE "+tableName+" SET "+pairs+" WHERE " + where;
            con.execCommand(cmd, con.getSqlTimeOut());
            } catch(Exception ex) {Logger.getLogger(TRecDisc.class.getName()).log(Level.SEVERE, null, ex);};
    }

    /** Wraps text as an SQL string literal, doubling embedded quotes */
    private static String sqlQuote(String text)
    {
        // O'Brien becomes 'O''Brien'; a null text becomes 'null'.
        return "'" + String.valueOf(text).replace("'", "''") + "'";
    }
        
    public void alterFieldTypeIfNotExists(DbConnection con, String DbId, String Name, TFieldDisc field)
    {
        // Filled by position, so this order must match Def.FieldTypeKeys: DbId, Name, Type,
        // Decimals, Unit, ArrayLen.
        String [] values = new String[Def.FieldTypeKeys.length];
        values[0] = sqlQuote(DbId);
        values[1] = sqlQuote(Name);
        values[2] = ""+ field.Type;
        values[3] = "" + field.Decimals;
        values[4] = sqlQuote(field.Unit.replace('\ufffd', '\u00b0')); // Replacement character back to degree sign
        values[5] = "" + field.ArrayLen;
        
        // The cache is reloaded when invalid, and the table is written only when this exact tuple
        // is not cached; reloading after the write lets the next call for the same column skip it.
        // The tuple uses the raw Unit, while the stored value has the degree sign restored.
        if (!DbFieldTypesCache.Instance.isCacheValid())
        {
            DbFieldTypesCache.Instance.updateFromConn(con);
        }
        if (!DbFieldTypesCache.Instance.isFieldTypeCacheValid(
                new DbFieldTypesCache.TFieldTypes(DbId, Name, field.Type, field.Decimals, field.Unit, field.ArrayLen)))
        {
            insertOrUpdate(con, Def.DT_FIELDTYPE_TABLE_NAME, Def.FieldTypeKeys, values, Def.FieldTypePrimaryKeynum);
            DbFieldTypesCache.Instance.updateFromConn(con);
        }
    }
    
    
    /** Creation(alteration) of database table following given structure definition
     */
    public void AlterDataTable()
    {        
        /////////////////////// Create if not exist
        DbConnection con = DbSet.getConnection();
        if (con == null) return;
        try {
            con.lock();
            createFieldTypeTable(con);
            // A new table gets four primary-key columns, the first DATETIME and the rest INT,
            // registered as TypMyTime and TypS32; the types array length must equal
            // Def.DatatablePrimKeys.length.
            boolean needCreate = !con.isTableExists(DbId);
            if (needCreate) {
                String [] types = new String[4];
                types[0] = "DATETIME";
                types[1] = "INT";
                types[2] = "INT";
                types[3] = "INT";
                con.createTable(DbId, Def.DatatablePrimKeys, types);
                
                // Register field types of the primary key columns
                for(int i = 0; i < Def.DatatablePrimKeys.length; i++) {
                    TFieldDisc fieldDesc = new TFieldDisc();
                    fieldDesc.ArrayLen = 1;
                    fieldDesc.Decimals = 0;
                    fieldDesc.Name = Def.DatatablePrimKeys[i];
                    fieldDesc.Type = (byte)((i == 0) ? TFieldDisc.TypMyTime : TFieldDisc.TypS32);
                    fieldDesc.Unit = "";
                    fieldDesc.Visible = 1;
                    alterFieldTypeIfNotExists(con, DbId, fieldDesc.Name, fieldDesc);
                }
            }
            // Column names are read once before the loop, so columns added below are not in this
            // array.
            String[] fields = con.getFieldNames(DbId);
            for(TFieldDisc field : FieldDisc) {
                
                // Every per-bit column's type row repeats the parent field's Type and ArrayLen; a
                // bit field with ArrayLen 1 keeps its plain name.
                if ((field.Type == TFieldDisc.TypBIT) && (field.ArrayLen > 1))
                {
                    for(int i = 0; i < field.ArrayLen; i++)
                    {
                        alterFieldIfNotExists(fields, con, DbId, field.getBitFieldName(i), getFieldType(field), true, con.getSqlTimeOut());
                        alterFieldTypeIfNotExists(con, DbId, field.getBitFieldName(i), field);
                    }
                } else
                {
                    alterFieldIfNotExists(fields, con, DbId, field.Name, getFieldType(field), true, con.getSqlTimeOut());
                    alterFieldTypeIfNotExists(con, DbId, field.Name, field);
                }
                
                // Settings under DbId + "Table" are loaded and written back after each field.
                JSONObject settingsObj = Settings.loadSettingsByName(DbId + "Table");
                Settings.putSettings(DbId + "Table", settingsObj);
            }            

        } catch (SQLException ex) {
            Logger.getLogger(TRecDisc.class.getName()).log(Level.SEVERE, null, ex);
            
        } catch (Exception ex) {
            Logger.getLogger(TRecDisc.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Reached after either catch block, so the lock is released when an exception was caught.
        con.unlock();
    }
    
    /**
     * Selects the described columns in FieldDisc order with bit fields expanded; Temp (float) and
     * Flags (BIT, 3) give "SELECT Temp , Flags_01 , Flags_02 , Flags_03 from " plus DbId. The
     * primary-key columns are not selected, and orderBy is appended verbatim.
     */
    public Object[][] selectTable(String orderBy)
    {
        ////////////////////////// Command selection by object
        DbConnection con = DbSet.getConnection();
        // Without a connection the caller gets null instead of rows.
        if (con == null) return null;
            boolean first = true;
            String command = "SELECT ";
            for(TFieldDisc field : FieldDisc) 
            {
                if (!first) command += " , ";                
                if ((field.Type == TFieldDisc.TypBIT) && (field.ArrayLen > 1)) 
                {
                    for(int i = 0; i < field.ArrayLen - 1; i++) 
                    {
                        command += field.getBitFieldName(i) + " , ";
                    }
                    command += field.getBitFieldName(field.ArrayLen - 1);
                } else command += field.Name;
                first = false;
            }
            command += " from " + DbId + ((orderBy == null) ? "" : " order by " + orderBy);                                    
            return con.execCommandNoException(command, con.getSqlTimeOut());
    }
    

    /**
     * Byte size of a packed data record in FieldDisc layout; unknown types add nothing.
     */
    public int getSizeInBytes() {
        int ret = 0;
        for(TFieldDisc field : FieldDisc) {
            ret += field.getSizeInBytes();
        }
        return ret;
    }
    
    /**
     * Shared by every descriptor for bit-column suffixes.
     */
    private static final DecimalFormat myFormatter = new DecimalFormat("00");
    
}
