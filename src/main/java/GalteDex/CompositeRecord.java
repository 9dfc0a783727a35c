package GalteDex;

/**
 * The CompositeRecord is a sequence of a header, a body and a trailer element.
 */

class CompositeRecord extends BerElement {

    CompositeCodec headerPart = new CompositeCodec();
    BerElement bodyPart = new BerElement();
    BerElement footerPart = new BerElement();

    /**
     * Construct a default CompositeRecord structure set.
     */
    public CompositeRecord() {
        super();
        tag = 48;
    }


    /**
     * Encode a default CompositeRecord structure set.
     */
    @Override
    public void encode(BerBuffer output) {
        BerBuffer buffer = new BerBuffer();

        headerPart.writeTo(buffer);
        bodyPart.encode(buffer);
        footerPart.encode(buffer);

        buffer.wrap(this.tag);
        output.append(buffer.getData(), buffer.getOffset(),
                buffer.getLength(), buffer.getPosition());
    }

    /**
     * Decode a default CompositeRecord structure set.
     */
    @Override
    public void decode(BerBuffer input) {
        BerBuffer buffer = input.openNested();
        readTag(buffer);

        headerPart.readFrom(buffer);
        bodyPart.decode(buffer);
        footerPart.decode(buffer);

        buffer.closeNested();
    }

}
