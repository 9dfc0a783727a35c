package GalteDex;

import java.util.Vector;

import belvomex.RSBItem;

/**
 * The public RSBItem view of an attribute bag. RSBItem indexes are 0-based, the bag's 1-based.
 */
public class ItemWrapper implements RSBItem
{
   private AttributeBag bag;
   private boolean writable = false;
   private boolean escaped = false;

   public ItemWrapper(AttributeBag bag)
   {
      this.bag = bag;
   }

   /** The wrapped bag; getAttributes and getItem are other names for it. */
   public AttributeBag getBag()
   {
      return bag;
   }

   public AttributeBag getAttributes()
   {
      return getBag();
   }

   public AttributeBag getItem()
   {
      return getBag();
   }

   /** The bag as a ScriptItem; a plain bag is shared through a ScriptItem over its values. */
   public ScriptItem getRecord()
   {
      if ( bag instanceof ScriptItem )
         return (ScriptItem)bag;
      ScriptItem item = new ScriptItem(bag.name);
      item.setValuesTable(bag.getValues());
      item.setChildren(bag.getChildren());
      return item;
   }

   public void setWritable(boolean writable)
   {
      this.writable = writable;
   }

   public boolean isWritable()
   {
      return writable;
   }

   /** When set, values are read XML-encoded. */
   public void setEscaped(boolean escaped)
   {
      this.escaped = escaped;
   }

   private String out(String value)
   {
      return escaped && value != null ? PathUtil.xmlEncode(value) : value;
   }

   public String getAttr(String key)
   {
      return out(bag.getValue(key));
   }

   public String getAttr(String key, int index)
   {
      return out(bag.getValueAt(key, index + 1));
   }

   public int getAttrCount(String key)
   {
      return bag.countValues(key);
   }

   public String setAttr(String key, String value)
   {
      bag.assign(key, value);
      return value;
   }

   /** A negative index appends. */
   public String setAttr(String key, String value, int index)
   {
      bag.assign(key + "#" + (index < 0 ? "" : "" + (index + 1)), value);
      return value;
   }

   public String[] listAttrs()
   {
      return listAttrs(null);
   }

   public String[] listAttrs(String pattern)
   {
      Vector names = bag.matchNames(pattern, true);
      return (String[])names.toArray(new String[names.size()]);
   }

   public void copyFrom(RSBItem item)
   {
      bag.mergeFrom(((ItemWrapper)item).bag, false);
   }

   /** "*" clears all; a bare prefix such as "rsb" clears "rsb:*". */
   public void clearAttrs(String pattern)
   {
      if ( pattern != null && pattern.indexOf(':') == -1 && pattern.indexOf('*') == -1 && pattern.indexOf('?') == -1 )
         pattern = pattern + ":*";
      bag.removeAttribute(pattern);
   }

   public String getName()
   {
      return bag.name;
   }
}
