package GalteDex;

/**
 * The AlgorithmIdentifier is a sequence of a header and an optional element.
 *
 */

class AlgorithmIdentifier extends BerElement {

    ObjectIdentifier header = new ObjectIdentifier();
    public BerElement body = new BerElement();

    /**
     * Default constructor.
     */
    public AlgorithmIdentifier() {
        super();
        tag = 48;
        body.setOptional(false);
        body.setPresent(true);
    }

    /**
     * Encode a default AlgorithmIdentifier structure set.
     */
    @Override
    public void encode(BerBuffer output) {
        BerBuffer buffer = new BerBuffer();

        header.encode(buffer);
        if (body.isPresent()) {
            body.encode(buffer);
        }

        buffer.wrap(this.tag);
        output.append(buffer.getData(), buffer.getOffset(),
                buffer.getLength(), buffer.getPosition());
    }

    /**
     * Decode a default AlgorithmIdentifier structure set.
     */
    @Override
    public void decode(BerBuffer input) {
        BerBuffer buffer = input.openNested();
        readTag(buffer);

        header.decode(buffer);
        body.setPresent(!buffer.isAtEnd());
        if (body.isPresent() == false) {
            buffer.closeNested();
            return;
        }
        body.decode(buffer);
        body.readValue(buffer);
        buffer.closeNested();
    }

}
