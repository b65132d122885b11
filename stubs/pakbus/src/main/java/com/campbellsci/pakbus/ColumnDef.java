// Stand-in for the PakBus library's ColumnDef (called members only).
package com.campbellsci.pakbus;

public class ColumnDef {
    public final String name;
    public final int column_no;
    public final byte data_type;
    public final Dimensions dims;

    public ColumnDef(String name, int columnNo, byte dataType, int arraySize) {
        this.name = name;
        this.column_no = columnNo;
        this.data_type = dataType;
        this.dims = new Dimensions(Math.max(1, arraySize));
    }

    /** One value per array element; a string column holds one string. */
    public int get_values_count() {
        return dims.array_size();
    }

    public static class Dimensions {
        private final int size;

        Dimensions(int size) {
            this.size = size;
        }

        public int array_size() {
            return size;
        }
    }
}
