/*
 * Encodes and decodes a BER SEQUENCE of two elements, the header and then the data, in that fixed
 * order.
 */
package GalteDex;

/**
 * The SimpleRecord is a sequence of two elements.
 */

class SimpleRecord extends BerElement {

    BerElement headerField = new BerElement();
    BerElement dataField = new BerElement();

    /**
     * Default constructor.
     */
    public SimpleRecord() {
        super();
        // 48 is 0x30, the BER tag for a constructed SEQUENCE.
        tag = 48;
    }

    /**
     * Encode a SimpleRecord structure.
     */
    @Override
    public void encode(BerBuffer output) {
        // Children are encoded into a separate buffer first, so their total length is known when
        // wrap puts this tag around them.
        BerBuffer buffer = new BerBuffer();

        headerField.encode(buffer);
        dataField.encode(buffer);

        buffer.wrap(this.tag);
        output.append(buffer.getData(), buffer.getOffset(),
                buffer.getLength(), buffer.getPosition());
    }

    /**
     * Decode a SimpleRecord structure.
     */
    @Override
    public void decode(BerBuffer input) {
        BerBuffer buffer = input.openNested();
        readTag(buffer);

        // Fields must be read in the same order they were encoded.
        headerField.decode(buffer);
        dataField.decode(buffer);

        buffer.closeNested();
    }

}
