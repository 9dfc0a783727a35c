package GalteDex;

/**
 * Three required parts followed by an optional part tagged 160. encode and decode must keep this
 * order.
 */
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
      // The optional part starts out absent.
      taggedPart.tag = 160;
   }
   
   @Override
   public void encode(DerBuffer derbuffer)
   {
      DerBuffer derbuffer1 = new DerBuffer();
      firstPart.encode(derbuffer1);
      secondPart.encode(derbuffer1);
      thirdPart.encode(derbuffer1);
      if (taggedPart.isPresent())
      {
         // The tag is set again before encoding, so the part is always written with 160, the tag
         // decode looks for.
         taggedPart.setTag(160);
         taggedPart.encode(derbuffer1);
      }
      derbuffer1.wrap(tag);
      derbuffer.append(derbuffer1.buffer(), derbuffer1.start(), derbuffer1.end(), derbuffer1.size());
   }
   
   @Override
   public void decode(DerBuffer derbuffer)
   {
      DerBuffer derbuffer1 = derbuffer.readNested();
      readHeader(derbuffer1);
      firstPart.decode(derbuffer1);
      secondPart.decode(derbuffer1);
      thirdPart.decode(derbuffer1);
      // Presence is decided only by the next tag. Any other tag leaves the part absent.
      if (derbuffer1.peekTag() == 160)
      {
         taggedPart.setPresent(true);
         taggedPart.decode(derbuffer1);
      }
      else
      {
         taggedPart.setPresent(false);
      }
      derbuffer1.finish();
   }
}
