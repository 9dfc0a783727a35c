/*
 * Encodes and decodes a tagged structure made of a content type identifier followed by optional
 * content under tag 160. Encoding writes both into a nested buffer and wraps it with the outer
 * tag. Decoding treats any bytes left after the identifier as content and picks the content
 * decoder that matches the identifier.
 */
package GalteDex;

class ContentInfoType
extends AsnValue
{
   ContentTypeIdentifier contentType = new ContentTypeIdentifier();
   TaggedValue content = new TaggedValue(160);
   boolean indefinite = false;
   
   public ContentInfoType()
   {
      tag = 48;
   }
   
   public ContentInfoType(boolean flag)
   {
      tag = 48;
      indefinite = flag;
   }
   
   @Override
   public void encode(DerBuffer stream)
   {
      DerBuffer inner = new DerBuffer();
      contentType.encode(inner);
      if (content.isPresent()) {
         content.encode(inner);
      }
      inner.wrap(tag);
      stream.append(inner.buffer(), inner.start(), inner.end(), inner.size());
   }
   
   @Override
   public void decode(DerBuffer stream)
   {
      DerBuffer inner = stream.readNested();
      readHeader(inner);
      contentType.decode(inner);
      // Content counts as present only when bytes remain in the nested buffer after the
      // identifier.
      content.setPresent(!inner.atEnd());
      if (!content.isPresent())
      {
         inner.finish();
         return;
      }
      // The error is held and thrown only after inner.finish, so the nested reader is finished
      // before an unknown identifier aborts decoding.
      ConnectionException error = null;
      if (contentType.oid.equals("1.2.840.113549.1.7.3")) {
         content.decodeWith(inner, new EnvelopedData());
      } else if (contentType.oid.equals("1.2.840.113549.1.7.2")) {
         content.decodeWith(inner, new SignedData());
      } else if (contentType.oid.equals("1.2.840.113549.1.7.1")) {
         content.decodeWith(inner, new DataContent());
      } else if (contentType.oid.equals("1.2.840.113549.1.9.16.1.9")) {
         content.decodeWith(inner, new CompressedData());
      } else if (contentType.oid.equals("1.2.840.113549.1.7.6")) {
         content.decodeWith(inner, new EncryptedData());
      } else {
         error = new ConnectionException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
      }
      inner.finish();
      if (error != null) {
         throw error;
      }
   }
}
