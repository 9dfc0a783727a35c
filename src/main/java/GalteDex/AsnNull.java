package GalteDex;

/**
  * An ASN.1 NULL value.
  */
class AsnNull extends AsnObject
{
	public AsnNull ()
	{
		// ASN.1 NULL tag.
		tag = 5;
	}

	/**
	  * Encode this object.
	  * 
	  * @param encoder The encoder object.
	  */
	@Override
	public void encode (DerCodec encoder)
	{
		// NULL has no content, so only the tag is written.
		encoder.writeEmpty (tag);
	}

	/**
	  * Decode this object
	  * 
	  * @param decoder The decoder object
	  */
	@Override
	public void decode (DerCodec decoder)
	{
		decoder.readEmpty();
		// endDecoding runs only after the empty content has been read.
		endDecoding (decoder);
	}

}
