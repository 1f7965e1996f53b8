/*
 * Callbacks a database command uses to report a timeout or its result set.
 */
package Datatable;

import java.sql.ResultSet;

public interface DbCommandListener {
    void onTimeout(String command, Object param, Exception ex);
    void onResult(String command, ResultSet result, Object param);
}
