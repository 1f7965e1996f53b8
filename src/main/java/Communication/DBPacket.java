/*
 * Converts fixed-layout binary records to and from table rows described by TRecDisc. insertRow
 * decodes a 24-byte header and then each field in FieldDisc order, producing either an SQL insert
 * queued on DbSet's connection or an Object[] appended to tbl.data. putRow does the reverse for
 * field data only, writing the same field order and widths into a ByteBuffer. Every multi-byte
 * value passes through CDef.swap in both directions, so the two methods stay in step on byte order
 * and field sizes.
 */
package Communication;

import Datatable.DbCommandListener;
import Datatable.DbConnection;

import DbSet.DbSet;

import Def.Def;

import Log.Log;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DBPacket {
    /**
     * Byte offsets into a record: header bytes at 2..15, an 8-byte time block at 16..23
     * (TimeEnd_Pos marks its end) and field data from 24 onward.
     */
    public static final int HeadValid_Pos       = 2;
    public static final int HeadRecType_Pos     = 3;
    public static final int HeadRecId_Pos       = 4;
    public static final int HeadTimeStamp_Pos   = 16;
    public static final int HeadRecPosNum_Pos   = 8;
    public static final int HeadAttribute_Pos   = 12;
    public static final int HeadDbIdx_Pos       = 13;
    public static final int HeadDevId_Pos       = 14;
    public static final int DbData_Pos          = 24;
    public static final int TimeDummy_Pos       = 16;
    public static final int TimeSec_Pos         = 17;
    public static final int TimeMin_Pos         = 18;
    public static final int TimeHour_Pos        = 19;
    public static final int TimeDay_Pos         = 20;
    public static final int TimeMonth_Pos       = 21;
    public static final int TimeYear_Pos        = 22;
    public static final int TimeEnd_Pos         = 24;

    /**
     * With isSql true, builds a column list and a value list and queues an insert; otherwise fills
     * one row object. Returns false only when no database connection exists. The listener is
     * answered through putCommand in SQL mode, or at once by onResult in row mode.
     */
    static public boolean insertRow( byte[] _rawData, TRecDisc _tbl, DbCommandListener listener, boolean isSql){
        DbConnection con;
        byte[] bytes;
        byte[] bits;
        String str;
        String cols = null;
        String command = null;
        Calendar recTime;
        boolean Valid;
        int byteNum;
        int DtIdx;
        int DevId;
        long val;
        long RecId;
        long RecPosNum;
        float fTmp;
        
        ByteBuffer rawData = ByteBuffer.wrap( _rawData);
        TRecDisc tbl = _tbl;
        Object[] row = null;
        int colIndex = 0;

        // The row is appended before decoding, so it stays in tbl.data, with its entries left
        // null, even when the empty-record check returns early.
        if( isSql == false){
            if( tbl.data == null) tbl.data = new ArrayList<>();
            row = new Object[tbl.getObjectNum()];
            tbl.data.add(row);
        }
        rawData.position( HeadValid_Pos); if( rawData.get() > 0) Valid = true; else Valid = false;
        rawData.position( HeadRecType_Pos); int RecType = rawData.get();
        rawData.position( HeadRecId_Pos); RecId = CDef.swap(rawData.getInt());
        // Reads the int at offset 12 and shifts it 16 bits left, which keeps only bytes 14..15 of
        // the record, the device id, before swapping.
        rawData.position( 12); DevId = rawData.getInt() << 16; DevId = CDef.swap( DevId);
        // Reads RecId as unsigned, so -1 becomes 4294967295.
        if( RecId < 0) RecId = 4294967296L + RecId;
        
        // Only second through year are set, so the milliseconds stay those of the current time.
        recTime = (Calendar)Calendar.getInstance().clone();
        rawData.position( TimeSec_Pos); recTime.set( Calendar.SECOND, (int)rawData.get());
        rawData.position( TimeMin_Pos); recTime.set( Calendar.MINUTE, (int)rawData.get());
        rawData.position( TimeHour_Pos); recTime.set( Calendar.HOUR_OF_DAY, (int)rawData.get());
        rawData.position( TimeDay_Pos); recTime.set( Calendar.DAY_OF_MONTH, (int)rawData.get());
        // The record holds a 1-based month and Calendar counts from 0, so 3 becomes
        // Calendar.MARCH.
        rawData.position( TimeMonth_Pos); recTime.set( Calendar.MONTH, (int)rawData.get() - 1);
        rawData.position( TimeYear_Pos); recTime.set( Calendar.YEAR, (int)CDef.swap(rawData.getShort()));
        SimpleDateFormat df = new SimpleDateFormat( Def.DT_DATETIME_FORMAT);
        String date = df.format( recTime.getTime());
        
        rawData.position( HeadRecPosNum_Pos); RecPosNum = CDef.swap( rawData.getInt()); 
        // A negative value is mapped as 2147483648 - RecPosNum, so -1 becomes 2147483649.
        if( RecPosNum < 0) RecPosNum = 2147483648L - RecPosNum;
        rawData.position( HeadDbIdx_Pos); DtIdx = (int)rawData.get();
        
        if( isSql){
            // Column order must match the order in which values are appended below: four fixed
            // columns, then one per field, with bit arrays longer than 1 expanded to one named
            // column per bit.
            cols = "Date, DevId, RecId, DtIdx";
            for( TRecDisc.TFieldDisc field : tbl.FieldDisc){
                // bit arrays get one column per bit
                if( field.Type == TRecDisc.TFieldDisc.TypBIT && field.ArrayLen > 1){
                    for( int k=0;k<field.ArrayLen; k++){
                        String bitName = field.getBitFieldName( k);
                        cols = cols.concat( ", " + bitName);
                    }
                }            
                else cols = cols.concat(", " + field.Name);
            }
            command = "'" + date + "', " + DevId + ", " + RecId +", " +DtIdx;
        }else{
            // A record whose DevId, RecId and DtIdx are all 0 is treated as an empty slot and
            // skipped, yet still returns true.
            if( DevId == 0 && RecId == 0 && DtIdx == 0) return true;
            row[colIndex++] = recTime.getTime();
            row[colIndex++] = (Integer)DevId;
            row[colIndex++] = RecId;
            row[colIndex++] = DtIdx;
        }
           
        // Each case must consume exactly the field's byte width times ArrayLen so the next field
        // starts at the right offset.
        rawData.position( DbData_Pos);
        for( TRecDisc.TFieldDisc field : tbl.FieldDisc){
            switch( field.Type){
                case TRecDisc.TFieldDisc.TypU8:
                case TRecDisc.TFieldDisc.TypS8:
                // All ArrayLen bytes are consumed to keep alignment, but only the first element is
                // stored, unsigned for U8.
                case TRecDisc.TFieldDisc.TypEnum:         bytes= new byte[field.ArrayLen]; rawData.get( bytes); Object b0 = field.Type == TRecDisc.TFieldDisc.TypU8 ? (Object)(bytes[0] & 0xFF) : (Byte)bytes[0]; if( isSql) command = command.concat(", " + b0); else row[colIndex++] = b0; break;
                case TRecDisc.TFieldDisc.TypFloat:
                    // Each element takes 4 bytes. Only element 0 is stored, the rest are skipped.
                    for( int j=0;j<field.ArrayLen; j++){
                        fTmp = CDef.swap( rawData.getFloat());
                        // NaN is stored as 0.0.
                        if( Float.isNaN( fTmp)) fTmp = 0.0f;
                        if( j!=0) continue;
                        if( isSql)      command = command.concat(", " + fTmp);
                        else            row[colIndex++] = (Float)fTmp;
                    }
                    break;
                case TRecDisc.TFieldDisc.TypT_time:
                case TRecDisc.TFieldDisc.TypMyTime:
                    // Each element is a time block laid out as the header's: unused byte, sec,
                    // min, hour, day, 1-based month, 2-byte year. Only element 0 is stored.
                    for( int j=0;j<field.ArrayLen; j++){
                        Calendar fieldTime = Calendar.getInstance();
                        // Skips the unused first byte of the time block.
                        rawData.get();
                        fieldTime.set( Calendar.SECOND, (int)rawData.get());
                        fieldTime.set( Calendar.MINUTE, (int)rawData.get());
                        fieldTime.set( Calendar.HOUR_OF_DAY, (int)rawData.get());
                        fieldTime.set( Calendar.DAY_OF_MONTH, (int)rawData.get());
                        fieldTime.set( Calendar.MONTH, (int)rawData.get() - 1);
                        fieldTime.set( Calendar.YEAR, (int)CDef.swap(rawData.getShort()));
                        if( j!=0) continue;
                        if( isSql) command = command.concat(", '" + df.format( fieldTime.getTime()) + "'");
                        else row[colIndex++] = fieldTime.getTime();
                    }
                    break;
                case TRecDisc.TFieldDisc.TypU16:
                case TRecDisc.TFieldDisc.TypS16:
                    for( int j=0;j<field.ArrayLen; j++){
                        val = CDef.swap(rawData.getShort());
                        // Reads U16 as unsigned, so -1 becomes 65535.
                        if( val < 0 && field.Type == TRecDisc.TFieldDisc.TypU16) val = 65536 + val;
                        if( j==0){
                            if( isSql) command = command.concat(", " + val);
                            else row[colIndex++] = val;
                        }
                    }
                    break;
                case TRecDisc.TFieldDisc.TypU32:
                case TRecDisc.TFieldDisc.TypS32:    
                        for( int j=0;j<field.ArrayLen; j++){
                                 if(isSql == true) val = CDef.swap( rawData.getInt()); else val = CDef.swap( rawData.getInt());
                        // Reads U32 as unsigned, so -1 becomes 4294967295.
                        if( val < 0 && field.Type == TRecDisc.TFieldDisc.TypU32) val = 4294967296L + val;
                        if( j==0){
                            if( isSql) command = command.concat(", " + val);
                            else row[colIndex++] = val;
                        }
                    }break;
                case TRecDisc.TFieldDisc.TypU64:
                case TRecDisc.TFieldDisc.TypS64:
                    for( int j=0;j<field.ArrayLen; j++){
                        val = CDef.swap(rawData.getLong());
                        // For U64, a negative value has 0x8000000000000000 added, so -1 becomes
                        // 0x7FFFFFFFFFFFFFFF.
                        if( val < 0 && field.Type == TRecDisc.TFieldDisc.TypU64) val = 0x8000000000000000L + val;
                        if( j==0){
                            if( isSql) command = command.concat(", " + val);
                            else row[colIndex++] = val;
                        }
                    }
                    break;
                case TRecDisc.TFieldDisc.TypBIT:
                    // Bits are packed least significant first, (ArrayLen + 7) / 8 bytes in all.
                    // With 10 bits that is 2 bytes, and bit 9 is bit 1 of byte 1. Every bit yields
                    // its own 0 or 1 value.
                    byteNum = (field.ArrayLen + 7) / 8;
                    bits = new byte[ byteNum];
                    rawData.get( bits);
                    for( int j=0;j<field.ArrayLen; j++){
                        if( isSql) command = command.concat((bits[ j/8] & (1<<(j&7))) > 0 ? ", 1" : ", 0");
                        else row[colIndex++] = ((bits[ j/8] & (1<<(j&7))) > 0 ? 1 : 0);
                    }
                    break;
                case TRecDisc.TFieldDisc.TypStr:
                    bytes= new byte[field.ArrayLen]; rawData.get( bytes);
                    // Padding is trimmed away, and in SQL mode single quotes are doubled so the
                    // text stays one literal.
                    str = CDef.myByteToString(bytes).trim();
                    if(isSql) command = command.concat(", '" + str.replace("'", "''") +"'");
                    else row[colIndex++] = str;
                    break;
            }
        }
        if(isSql){
            con = DbSet.getConnection();
            if( con == null) return false; 
            // The values are wrapped by insertIfNotExists, logged, then queued with the
            // connection's own SQL timeout; the listener receives the result later.
            command = con.insertIfNotExists( tbl.DbId, cols, command);
           Log.myPrintln( command);
            con.putCommand( command, listener, con.getSqlTimeOut());
        }else{
            if( listener != null) listener.onResult( "", null, null);
        }
      return true;
    }
    
    /**
     * data holds one value per field, and for bit arrays one per bit, in FieldDisc order. It has
     * no date, DevId, RecId or DtIdx columns, unlike the rows insertRow builds. Only field data is
     * written, with the same widths insertRow reads.
     */
    static void putRow(  ByteBuffer TxData, Object[] data, TRecDisc tbl){
        int j;
        Date d;
        int index = 0;
        for( TRecDisc.TFieldDisc field : tbl.FieldDisc){
            Object o = data[ index++];
            switch( field.Type){
                case TRecDisc.TFieldDisc.TypU8:
                case TRecDisc.TFieldDisc.TypS8:
                case TRecDisc.TFieldDisc.TypEnum:  
                    // Only element 0 takes the value and the other elements are written as 0,
                    // mirroring insertRow, which keeps only element 0. Value types not listed are
                    // also written as 0.
                    for( j = 0;j< field.ArrayLen; j++){
                        byte b = 0;
                        if( j == 0){
                            if( o instanceof Byte) b = (Byte)o;
                            else if( o instanceof Short)  b = ((Short)o).byteValue();
                            else if( o instanceof Integer) b = ((Integer)o).byteValue();
                            else if( o instanceof Long) b = ((Long)o).byteValue();
                        }
                        TxData.put( b);
                    }
                    break;
                case TRecDisc.TFieldDisc.TypU16:
                case TRecDisc.TFieldDisc.TypS16:
                    for( j = 0;j< field.ArrayLen; j++){
                        short b = 0;
                        if( j == 0){
                            if( o instanceof Short) b = (Short)o;
                            else if( o instanceof Integer) b = ((Integer)o).shortValue();
                            else if( o instanceof Long) b = ((Long)o).shortValue();
                        }
                        TxData.putShort( CDef.swap( b));
                    }
                    break;
                case TRecDisc.TFieldDisc.TypU32:
                case TRecDisc.TFieldDisc.TypS32: 
                    for( j = 0;j< field.ArrayLen; j++){
                        int b = 0;
                        if( j == 0){
                            if( o instanceof Integer) b = (Integer)o;
                            else if( o instanceof Long) b = ((Long)o).intValue();
                        }
                        TxData.putInt( CDef.swap( b));
                    }
                    break;
                case TRecDisc.TFieldDisc.TypU64: 
                case TRecDisc.TFieldDisc.TypS64: 
                    for( j = 0;j< field.ArrayLen; j++){
                        long b = 0;
                        if( j == 0){
                            if( o instanceof Long) b = (Long)o;
                            else if( o instanceof Integer) b = ((Integer)o).longValue();
                        }
                        TxData.putLong( CDef.swap( b));
                    }
                    break;
                case TRecDisc.TFieldDisc.TypBIT:
                    int byteNum = (field.ArrayLen + 7) / 8;
                    byte[] bits = new byte[ byteNum];
                    for( j=0;j< bits.length; j++) bits[ j] = 0;
                    for( j = 0;j< field.ArrayLen; j++){
                        if( j != 0) o = data[ index++];
                        byte b = 0;
                        if( o instanceof Byte) b = (Byte)o;
                        else if( o instanceof Short)  b = ((Short)o).byteValue();
                        else if( o instanceof Integer) b = ((Integer)o).byteValue();
                        else if( o instanceof Long) b = ((Long)o).byteValue();
                        // The low byte of each value is shifted into bit j & 7 of byte j >> 3, so
                        // 1 at j = 9 sets bit 1 of byte 1.
                        bits[ j>>3] |= b << (j & 7);
                    }
                    TxData.put( bits);
                    break;
                case TRecDisc.TFieldDisc.TypFloat:
                    for( j = 0;j< field.ArrayLen; j++){
                        float b = 0;
                        if( j == 0){
                            if( o instanceof Float) b = (Float)o;
                            else if( o instanceof Double) b = ((Double)o).floatValue();
                        }
                        TxData.putFloat( CDef.swap( b));
                    }
                    break;                 
                case TRecDisc.TFieldDisc.TypT_time:
                case TRecDisc.TFieldDisc.TypMyTime:
                    d = null;
                    if( o instanceof java.sql.Timestamp) d = new Date( ((java.sql.Timestamp)o).getTime());
                    if( o instanceof java.util.Date) d = (java.util.Date)o;
                    // A Long is taken as epoch milliseconds.
                    if( o instanceof java.lang.Long) d = new Date(((Long)o).longValue());
                    if( o instanceof String){
                        // Strings are parsed with the same format insertRow uses when it writes
                        // dates into SQL.
                        SimpleDateFormat f = new SimpleDateFormat( Def.DT_DATETIME_FORMAT);
                        try{
                            d = f.parse( (String)o);
                        }catch( ParseException ex){
                             Log.error( "Invalid date format in SQLite datatable: "+o+" expected: "+f.format( new java.util.Date()));
                        }
                    }
                    // An unparseable date or an unsupported type writes 8 zero bytes, keeping the
                    // time block's width.
                    if( d == null){
                        // a missing or unreadable date goes as an empty time block
                        TxData.put( new byte[8]);
                        break;
                    }
                    // Mirrors the layout insertRow reads: unused byte, second, minute, hour, day,
                    // 1-based month, swapped 2-byte year.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);                  
                    TxData.put( (byte)0); // Dummy
                    TxData.put( (byte)cal.get( Calendar.SECOND));
                    TxData.put( (byte)cal.get( Calendar.MINUTE));
                    TxData.put( (byte)cal.get( Calendar.HOUR_OF_DAY));
                    TxData.put( (byte)cal.get( Calendar.DAY_OF_MONTH));
                    TxData.put( (byte)(cal.get( Calendar.MONTH) + 1));
                    TxData.putShort( CDef.swap( (short)cal.get( Calendar.YEAR)));
                    break;       
                case TRecDisc.TFieldDisc.TypStr:
                    // Copies at most ArrayLen characters, then pads with zero bytes up to
                    // ArrayLen. With ArrayLen 8, "abc" is followed by 5 zero bytes, and a value
                    // that is not a String becomes 8 zero bytes.
                    int copyLen = field.ArrayLen;
                    if( o instanceof String){
                         String s = (String)o;
                        if( copyLen > s.length()) copyLen = s.length();
                        CDef.myStringToByte( s, TxData,  copyLen);
                        copyLen = field.ArrayLen - copyLen;
                    }
                    TxData.put( new byte[ copyLen]);
                    break;            
            }
        }
    }
}
