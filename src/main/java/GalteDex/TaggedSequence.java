/*
 * Encodes and decodes a tagged structure of three parts that are always present, followed by an
 * optional fourth under tag 160. Encoding writes the parts into a nested buffer and wraps it with
 * the outer tag. Decoding reads the first three in order and treats the fourth as present only
 * when the next tag is 160.
 */
package GalteDex;

class TaggedSequence
extends AsnValue
{
   AsnValue firstPart = new AsnValue();
   AsnValue secondPart = new AsnValue();
   AsnValue thirdPart = new AsnValue();
   AsnValue taggedPart = new AsnValue();
   
   public TaggedSequence()
   {
      tag = 48;
      taggedPart.setPresent(false);
      taggedPart.tag = 160;
   }
   
   @Override
   public void encode(DerBuffer stream)
   {
      DerBuffer inner = new DerBuffer();
      firstPart.encode(inner);
      secondPart.encode(inner);
      thirdPart.encode(inner);
      if (taggedPart.isPresent())
      {
         // The tag is set to 160 just before encoding, which is the tag that decode peeks for.
         taggedPart.setTag(160);
         taggedPart.encode(inner);
      }
      inner.wrap(tag);
      stream.append(inner.buffer(), inner.start(), inner.end(), inner.size());
   }
   
   @Override
   public void decode(DerBuffer stream)
   {
      DerBuffer inner = stream.readNested();
      readHeader(inner);
      firstPart.decode(inner);
      secondPart.decode(inner);
      thirdPart.decode(inner);
      if (inner.peekTag() == 160)
      {
         taggedPart.setPresent(true);
         taggedPart.decode(inner);
      }
      else
      {
         taggedPart.setPresent(false);
      }
      inner.finish();
   }
}
