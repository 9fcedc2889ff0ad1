/*
 * Tensor element types, each with a fixed integer code from 1 to 5; ALL holds values() once.
 */
package tensor;

public enum TensorType {

    FLOAT32(1),
    INT32(2),
    UINT8(3),
    INT64(4),
    STRING(5);

    public static final TensorType[] ALL = TensorType.values();

    public final int typeCode;

    TensorType(int typeCode) {
        this.typeCode = typeCode;
    }
}
