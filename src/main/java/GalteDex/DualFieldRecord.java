package GalteDex;

/**
 * The DualFieldRecord class contains two values.
 * 
 */

class DualFieldRecord extends BerElement {

    IntegerValue keyPart = new IntegerValue();
    IntegerValue valuePart = new IntegerValue();

    /**
     * Default constructor.
     */
    public DualFieldRecord() {
        super();
        tag = 48;
    }

    /**
     * Encode a default DualFieldRecord structure set.
     */
    @Override
    public void encode(BerBuffer output) {
        BerBuffer buffer = new BerBuffer();

        keyPart.encode(buffer);
        valuePart.encode(buffer);

        buffer.wrap(this.tag);
        output.append(buffer.getData(), buffer.getOffset(),
                buffer.getLength(), buffer.getPosition());
    }

    /**
     * Decode a default DualFieldRecord structure set.
     */
    @Override
    public void decode(BerBuffer input) {
        BerBuffer buffer = input.openNested();
        readTag(buffer);

        keyPart.decode(buffer);
        valuePart.decode(buffer);

        buffer.closeNested();
    }

}
