// Stand-in for the host platform's column description.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
