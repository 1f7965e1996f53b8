/*
 * Keeps one process-wide cache of FieldTypes table rows, each giving a column's data type, float
 * precision, unit and length. updateFromConn reads every row through a DbConnection and passes the
 * list to update, which clears the set and refills it while marking the cache valid; invalidate
 * empties it again. Lookups scan the set for a table and field name pair, and
 * isFieldTypeCacheValid reports whether an entry matches the cached one in every field. Flag and
 * set changes go through methods synchronized on the enum constant.
 */
package Communication;

import Datatable.DbConnection;

import Def.Def;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum DbFieldTypesCache {
    Instance;

    /**
     * Entries are compared on all six fields but hashed only by table and field name, so rows
     * sharing names yet differing elsewhere can both be stored.
     */
    final Set<TFieldTypes> FieldTypes = Collections.synchronizedSet(new HashSet<TFieldTypes>());

    boolean valid = false;

    /**
     * Linear scan; when several entries share the names, whichever the set iterates first is
     * returned, and a null tableName or fieldName argument throws.
     */
    synchronized public TFieldTypes findExistingFieldTypes(String tableName, String fieldName) {
        TFieldTypes found;
        for (TFieldTypes candidate : FieldTypes) {
            found = candidate;
            if (tableName.equals(found.tableName) && fieldName.equals(found.fieldName)) {
                return found;
            }
        }
        return null;
    }

    /**
     * False when nothing is cached for the names, because equals rejects null, and also when any
     * of the other four fields differ.
     */
    public boolean isFieldTypeCacheValid(TFieldTypes FT) {
        TFieldTypes cache = findExistingFieldTypes(FT.tableName, FT.fieldName);
        return FT.equals(cache);
    }

    synchronized public boolean isCacheValid() {
        return valid;
    }

    synchronized public void invalidate() {
        valid = false;
        FieldTypes.clear();
    }

    /**
     * Clear, flag change and refill happen under one lock, so the synchronized readers here never
     * see the valid flag over a half-filled set.
     */
    synchronized public void update(List<TFieldTypes> FieldTypesList) {
        invalidate();
        valid = true;
        FieldTypes.addAll(FieldTypesList);
    }

    public void updateFromConn(DbConnection con) {

        try {
            // If the table is missing nothing changes, leaving any earlier cache and flag as they
            // were.
            if (con.isTableExists("FieldTypes")) {

                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ");
                // Builds e.g. "SELECT a, b FROM FieldTypes" for keys a and b; the space after the
                // last key separates it from FROM.
                for (int i = 0; i < Def.FieldTypeKeys.length; i++) {
                    sb.append(Def.FieldTypeKeys[i]);
                    if (i != Def.FieldTypeKeys.length - 1) {
                        sb.append(", ");
                    } else {
                        sb.append(" ");
                    }
                }
                sb.append("FROM FieldTypes");

                Object[][] result = con.execCommand(sb.toString(), con.getSqlTimeOut());
                List<TFieldTypes> FieldTypesList = new ArrayList<>(result.length);
                for (Object[] row : result) {
                    // The casts expect the columns as two strings, two integers, a string and an
                    // integer; a null integer or other type throws, which is logged below and
                    // leaves the cache unchanged because update is never reached.
                    FieldTypesList.add(new TFieldTypes(
                            (String) row[0],
                            (String) row[1],
                            (Integer) row[2],
                            (Integer) row[3],
                            (String) row[4],
                            (Integer) row[5]));
                }
                update(FieldTypesList);
            }
        } catch (Exception ex) {
            Logger.getLogger(TRecDisc.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static class TFieldTypes {
        public String tableName;
        public String  fieldName;
        public int    dataType;
        public int    float_prec;
        public String unit;
        public int    len;

        public TFieldTypes(String tableName,String  fieldName,int    dataType, int float_prec,String unit,int  len) {
            this.tableName  = tableName;
            this.fieldName  = fieldName;
            this.dataType   = dataType;
            this.float_prec = float_prec;
            this.unit       = unit;
            this.len        = len;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TFieldTypes)) return false;

            TFieldTypes that = (TFieldTypes) o;

            if (dataType != that.dataType) return false;
            if (float_prec != that.float_prec) return false;
            if (len != that.len) return false;
            if (tableName != null ? !tableName.equals(that.tableName) : that.tableName != null) return false;
            if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
            return unit != null ? unit.equals(that.unit) : that.unit == null;
        }

        @Override
        public int hashCode() {
            int result = tableName != null ? tableName.hashCode() : 0;
            result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
            return result;
        }
    }
}
