package GalteDex;

/**
 * A content-type identifier followed by optional content tagged 160. The identifier decides which
 * class decodes the content.
 */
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
   public void encode(DerBuffer derbuffer)
   {
      DerBuffer derbuffer1 = new DerBuffer();
      contentType.encode(derbuffer1);
      if (content.isPresent()) {
         content.encode(derbuffer1);
      }
      derbuffer1.wrap(tag);
      derbuffer.append(derbuffer1.buffer(), derbuffer1.start(), derbuffer1.end(), derbuffer1.size());
   }
   
   @Override
   public void decode(DerBuffer derbuffer)
   {
      DerBuffer derbuffer1 = derbuffer.readNested();
      readHeader(derbuffer1);
      contentType.decode(derbuffer1);
      // Content is present only when bytes remain after the identifier. Otherwise decoding stops
      // here.
      content.setPresent(!derbuffer1.atEnd());
      if (!content.isPresent())
      {
         derbuffer1.finish();
         return;
      }
      ConnectionException connectionexception = null;
      if (contentType.oid.equals("1.2.840.113549.1.7.3")) {
         content.decodeWith(derbuffer1, new EnvelopedData());
      } else if (contentType.oid.equals("1.2.840.113549.1.7.2")) {
         content.decodeWith(derbuffer1, new SignedData());
      } else if (contentType.oid.equals("1.2.840.113549.1.7.1")) {
         content.decodeWith(derbuffer1, new DataContent());
      } else if (contentType.oid.equals("1.2.840.113549.1.9.16.1.9")) {
         content.decodeWith(derbuffer1, new CompressedData());
      } else if (contentType.oid.equals("1.2.840.113549.1.7.6")) {
         content.decodeWith(derbuffer1, new EncryptedData());
      } else {
         // An unknown identifier is thrown only after finish, so the nested buffer is always
         // finished first.
         connectionexception = new ConnectionException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
      }
      derbuffer1.finish();
      if (connectionexception != null) {
         throw connectionexception;
      }
   }
}
