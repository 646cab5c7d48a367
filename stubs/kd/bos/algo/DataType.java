// Stand-in for the host platform's column types.
package kd.bos.algo;

public enum DataType {
    LongType,
    StringType,
    // Columns computed by expressions, whose values may be of any class.
    AnyType
}
