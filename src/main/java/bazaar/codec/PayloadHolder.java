/*
 * Mutable holder grouping a codec, an index and an array of values.
 */
package bazaar.codec;

import core.Codec;

public final class PayloadHolder {
    public Codec codec;
    public int index;
    public Object[] values;
}
