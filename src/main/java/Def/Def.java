/*
 * Gathers the application's shared constants: directory paths, user permission bit flags and
 * look-and-feel names, table and field names, and the settings keys DbSet uses for its database
 * segments. It also holds index-aligned arrays of column names and SQL column types for the
 * field-type and database-check tables. The only code is a pair of converters between Calendar and
 * the yyyy-MM-dd HH:mm:ss text form used for database date-time values.
 */
package Def;

import DateTime.JDateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Def {
    public final static String APP_NAME = "Refuel FE";
    public final static String ENV_DIR = "./Enviroment/";
    /**
     * Paths are built by concatenation, so LNG_DIR is "./Enviroment/Lng/" and LOG_DIR is
     * "./Enviroment/Log/"; each ends with "/" so a file name can be appended directly.
     */
    public final static String LNG_DIR = ENV_DIR+"Lng/";
    /**
     * Matches the directory of the default file-database path that DbSet.init writes,
     * "./Data/Default.db".
     */
    public final static String DATA_DIR = "./Data/"; 
    
//    Users ___________________________________________
    public final static boolean CODED_FILE_READABE = false;
    public final static boolean LOGIN_SUPUSR = false;
    public final static String USR_PSW_STR = "qwWertzuiopPasSdfghjklyxcvbnm";
    public final static String USR_SUPUSR_PSW = "" + USR_PSW_STR.charAt(12) + USR_PSW_STR.charAt(13) + USR_PSW_STR.charAt(15);
    public final static String USR_LNG_FNAME = "UserLanguageFile";
    public final static String USR_LNG_NAME = "UsrLanguageName";
    public final static String USR_LNG_FLAG_FNAME = "UsrFlagFile";
    public final static String USR_DEF_PSW = "abc123";

    /**
     * Each permission flag occupies one bit, so a user's rights combine with | and are tested with
     * &; for example USR_VIEW_DATA | USR_EXPORT_DATA is 0x003.
     */
    public final static int USR_VIEW_DATA = 0x0001;
    public final static int USR_EXPORT_DATA = 0x002;
    public final static int USR_TRANSFER_DATA_FROM_FCONT = 0x0004;          // RECEIVE DATA FROM FCONT
    public final static int USR_TRANSFER_DATA_TO_FCONT = 0x0008;            // SEND DATA TO FCONT
    
    public final static int USR_EDIT_PREMISSION = 0x0010;                   // ADD NEW PREMISSION
    public final static int USR_MANAGE_USR = 0x0020;                        // ADD NEW USER
    public final static int USR_ADMIN_DB = 0x0040;                          // ADD NEW DB
    public final static int USR_SYSTEM_USER = 0x0080;
    public final static int USR_SUPER_USER = 0x0100;
    /**
     * 0x1FF is the OR of all nine flags from 0x001 to 0x100, so a mask with this value grants
     * every permission.
     */
    public final static int USR_SUPER_USER_LEV = 0x1FF;
    
    public static final String USR_LOOKOUT = "UserLookout";
    /**
     * Sixteen entries; the trailing comma after the last one adds no element.
     */
    public static final String USR_LOOKOUTS [] = {
        "NimbusScreenShot",
        "MetalScreenShot",
        "WindowScreenShot",
        "AcrylScreenShot",
        "AeroScreenShot",
        "AluminiumScreenShot",
        "BernsteinScreenShot",
        "FastScreenShot",
        "GraphiteScreenShot",
        "HiFiScreenShot",
        "LunaScreenShot",
        "McWinScreenShot",
        "MintScreenShot",
        "NoireScreenShot",
        "SmartScreenShot",
        "TextureScreenShot",
    };

//    Names_____________________________________
    public final static String LOG_DIR = ENV_DIR+"Log/";
    public final static String SUPER_USER_NAME = "Superuser";

    public final static String REFUEL_DT_NAME = "REFUEL";
    public final static String TANK_DT_NAME = "TANK";
    public final static String PEREMISS_DT_NAME = "PERMISSION";
    public final static String PUMP_NAMES_DT_NAME = "PumpNames";
    public final static String ACC_NAMES_DT_NAME = "AccountNames";
    public final static String TANK_NAMES_DT_NAME = "TankNames";
    public final static String DB_CHECK_DB_NAME = "DbCheck";
    public final static String DT_FIELDTYPE_TABLE_NAME = "FieldTypes";
    public final static String ACCGROUP_DT_FIELD_NAME = "AccountGroup";
    
    public final static String DEV_PMP_FUEL_DT_NAME = "DT of Refueling";
    public final static String DEV_PMP_FUEL_DT_NAME_01 = "DT of Refueling 01";
    public final static String DEV_PMP_FUEL_DT_NAME_02 = "DT of Refueling 02";
    
    public final static String DEV_PREMISS_DT_NAME = "DT of permission";

    public final static String DEF_TANK_DT_NAME = "DT of Tank";
    public final static String DEV_TANK_DT_NAME_01 = "DT of Tank 01";
    public final static String DEV_TANK_DT_NAME_02 = "DT of Tank 02";
    
    public final static int DEV_PMP_FUEL_INTF_TCP = 0;
    public final static int DEV_PMP_FUEL_INTF_COM = 1;
    
//    Query________________________________
    public final static int QYR_TYPE_DRIVER = 0;
    /**
     * The four query kinds are consecutive from 0 to 3, so they can index a four-entry array
     * directly.
     */
    public final static int QYR_TYPE_VEHICLE = 1;
    public final static int QYR_TYPE_PUMP = 2;
    public final static int QYR_TYPE_TANK = 3;
//    Data base settings_______________________________________
    public final static String SQL_LT_SEG_NAME = "SqLtSeg";
    /**
     * DbSet.put stores these keys lower-cased and get looks them up the same way. The value under
     * SQL_DB_SEL_NAME is one of the three segment keys, compared ignoring case.
     */
    public final static String SQL_MY_SEG_NAME = "MySqlSeg";
    public final static String SQL_MS_SEG_NAME = "MsSqlSeg";
    public final static String SQL_DB_SEL_NAME = "SelDb";

//   Datatable______________________________   
    public final static String DatatableDateFieldName = "Date"; 
    public final static String DatatableRecIdFieldName = "RecId"; 
    public final static String DatatableDbIdxFieldName = "DtIdx"; 
    public final static String DatatableDevIdFieldName = "DevId"; 
    public final static String DatatableRefuelingValFieldName = "RefuelingVal"; 
    public final static String DatatableOdometerFieldName = "Odometer";
    public final static String DatatableRegNumberFieldName = "RegNumber";
    public final static String DatatableDriverNameFieldName = "DriverName";
    public final static String DatatableRefuelPumpNumFieldName = "RefuelPumpNum";
    public final static String DatatableRefuelPumpNameFieldName = "RefuelPumpName";
    public final static String DatatableRefuelPumpRegisterFieldName = "RefuelPumpRegister";
    public final static String DatatableFuelTypeFieldName = "FuelType";
    public final static String DatatableTankNumFieldName = "TankNum";
    public final static String DatatableTankNameFieldName = "TankName";
    public final static String DatatableExpenditureFieldName = "Expenditure"; // Spend
    public final static String DatatableModificationFieldName = "Modification";
    public final static String DatatableStockFieldName = "Stock"; // vehicle-Stock remaining stock of tank; pum actual stock
    public final static String DatatableStockDiffFieldName = "StockDiff";
    /**
     * Aliases ACCGROUP_DT_FIELD_NAME, so both constants always hold the same field string.
     */
    public final static String DatatableAccountGroupFieldName = ACCGROUP_DT_FIELD_NAME; // pump -> Account
    public final static String DatatableNameAccGroupFieldName = "NameAccGroup";
    public final static String DatatableAccountStockFieldName = "AccountStock";
    public final static String DatatableAccountStockDiffFieldName = "AccountStockDiff";
 
    public final static String DatatablePrimKeyName = "myPrimKey";
    public final static String []  DatatablePrimKeys = {DatatableDateFieldName, 
                                                        DatatableDevIdFieldName,
                                                        DatatableDbIdxFieldName,
                                                        DatatableRecIdFieldName
    };

// Field type table____
    public final static int FieldTypePrimaryKeynum = 2;
    public final static String FieldTypeKey_tableName = "tableName";
    public final static String FieldTypeKey_fieldName = "fieldName";
    public final static String FieldTypeKey_dataType = "dataType";
    public final static String FieldTypeKey_float_prec = "float_prec";
    public final static String FieldTypeKey_unit = "unit";
    public final static String FieldTypeKey_len = "len";

    /**
     * FieldTypeKeys and FieldTypeTypes are read by index: entry i of one names a column and entry
     * i of the other gives its SQL type. Both hold six entries and must be changed together; for
     * example index 2, dataType, is an INT column.
     */
    public final static String [] FieldTypeKeys = {   FieldTypeKey_tableName,         // 0
                                                FieldTypeKey_fieldName,         // 1
                                                FieldTypeKey_dataType,          // 2
                                                FieldTypeKey_float_prec,        // 3
                                                FieldTypeKey_unit,              // 4
                                                FieldTypeKey_len,               // 5
    };    
    
    public final static String [] FieldTypeTypes =  {   "VARCHAR(20)",             // 0
                                                    "VARCHAR(45)",             // 1
                                                    "INT",                     // 2
                                                    "INT",                     // 3
                                                    "VARCHAR(8)",              // 4
                                                    "INT"                      // 5
    };
//-Table for database checking_____________________
    public final static String DtCheckKey_TableName = "TableName";
    public final static String DtCheckKey_DeviceNum = "DeviceNum";
    public final static String DtCheckKey_DeviceRecId = "DeviceRecId";
    public final static String DtCheckKey_DeviceRecDate = "RecDate";
    public final static String DtCheckKey_Note = "Note";
    
    
    
    /**
     * Aligned with DtCheckTypes in the same way, five entries each, so index 3, RecDate, is a
     * DATETIME column and index 1, DeviceNum, is INT.
     */
    public final static String [] DtCheckKeys = {   DtCheckKey_TableName,         // 0
                                                    DtCheckKey_DeviceNum,         // 1
                                                    DtCheckKey_DeviceRecId,       // 2
                                                    DtCheckKey_DeviceRecDate,     // 3
                                                    DtCheckKey_Note,              // 4
    };    
    
    public final static String [] DtCheckTypes =  {   "VARCHAR(20)",             // 0
                                                    "INT",                     // 1
                                                    "VARCHAR(32)",             // 2
                                                    "DATETIME",                // 3
                                                    "VARCHAR(32)",             // 4
    };
    
    /**
     * The refuel and tank lists share Date and RecId at indexes 0 and 1 and differ only at index
     * 2, where the refuel list has the pump number and the tank list the tank number.
     */
    public final static String [] DtCheckRefFields =  {   DatatableDateFieldName,   // 0
                                                    DatatableRecIdFieldName,        // 1
                                                    DatatableRefuelPumpNumFieldName,// 2
    };

    public final static String [] DtCheckTankFields =  {    DatatableDateFieldName,         // 0
                                                            DatatableRecIdFieldName,        // 1
                                                            DatatableTankNumFieldName       // 2
    };
    
// DATE/TIME mySql formatting---------------------------------------------------------
    public final static String DT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Parses text in DT_DATETIME_FORMAT and returns the formatter's own calendar, set to that time
     * in the default time zone; because each call builds its own formatter, the returned Calendar
     * is never shared with another call. Unparsable text is logged and yields null, so callers
     * must check for it. The formatter is lenient by default, so an out-of-range field such as
     * month 13 rolls over into the next year instead of failing.
     */
    public final static Calendar text2calendar(String num)  {
        SimpleDateFormat df = new SimpleDateFormat(DT_DATETIME_FORMAT);
        try {
            Date date = df.parse(num);
            Calendar cal = df.getCalendar();
            cal.setTime(date);
            return cal;

        } catch (ParseException ex) {
            Logger.getLogger(JDateTimePicker.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Inverse of text2calendar, formatting in the default time zone; milliseconds are dropped by
     * the pattern, and a null calendar throws NullPointerException.
     */
    public final static String calendar2text(Calendar cal) {
        SimpleDateFormat df = new SimpleDateFormat(DT_DATETIME_FORMAT);
        return df.format(cal.getTime());
    }
}
