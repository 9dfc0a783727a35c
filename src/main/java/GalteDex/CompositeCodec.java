/*
 * Encodes and decodes an ASN.1 constructed element with tag 0x30 whose content is three child
 * elements, handled in a fixed header, body, footer order.
 */
package GalteDex;

class CompositeCodec extends AsnElement {
	AsnElement headerCodec;
	AsnElement bodyCodec;
	AsnElement footerCodec;

	public CompositeCodec() {
		headerCodec = new AsnElement();
		bodyCodec = new AsnElement();
		footerCodec = new AsnElement();
		tag = 0x30;
	}

	@Override
	public void writeTo(AsnStream st) {
		// The children are encoded into a separate scratch stream, which is then written into st
		// as one tagged element.
		AsnStream ist = new AsnStream();

		headerCodec.writeTo(ist);
		bodyCodec.writeTo(ist);
		footerCodec.writeTo(ist);
		ist.setTag(tag);
		st.writeElement(ist.getTag(),
			ist.getBuffer(),
			ist.getOffset(),
			ist.getLength());
	}

	@Override
	public void readFrom(AsnStream st) {
		AsnStream ist = st.openNested();
		// The children must be read in the same order writeTo wrote them.
		readHeader(ist);
		headerCodec.readFrom(ist);
		bodyCodec.readFrom(ist);
		footerCodec.readFrom(ist);
		ist.closeNested();
	}
}
