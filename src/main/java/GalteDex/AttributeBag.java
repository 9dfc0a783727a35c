/*
 * Holds named attributes, each a key (a plain name or "prefix:name") mapped to a Vector of string
 * values, along with a prefix-to-URI namespace table and a list of child bags that lookups can
 * fall through to. Reads parse the name with PathUtil.parseAttribute and then go through
 * findValues, findValuesInNamespace or collectMatches. Each of these searches this bag first and
 * then its children depth-first. The shared inProgress flag makes a bag that is already being
 * searched return early, so a child graph with cycles cannot recurse without end. Writes go
 * through assign, addValue or setValues.
 */
package GalteDex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import belvomex.RSBException;

public class AttributeBag
{
	/**
	 * Maps each key to its Vector of values; setValues and setValuesTable store the caller's
	 * objects as they are, without copying.
	 */
	private Hashtable values = new Hashtable();
   /**
    * Searched after this bag whenever a lookup passes searchChildren; addChild rejects a reference
    * that is already present, but setChildren and mergeFrom do not check.
    */
   private Vector children = new Vector();
   String name = "";
   /**
    * Holds prefixes from pushPrefix and popPrefixes; findValues tries them, bottom to top, for
    * unprefixed names after defaultPrefixes.
    */
   private Stack prefixStack = new Stack();
   private XmlNamespaceDecl config = new XmlNamespaceDecl();
   /**
    * True while a search is running on this bag; a nested search that reaches the same bag again
    * gets null or no matches instead of recursing.
    */
   private boolean inProgress = false;
   /**
    * Maps each normalized prefix to its URI; putNamespace rejects null and empty entries.
    */
   private Hashtable namespaces = new Hashtable();
   private Vector defaultPrefixes = new Vector();

	/**
	 * Namespaces are rebound through putNamespace, so a prefix that normalizes to null is dropped.
	 * Each value list becomes a new Vector that shares the same strings. Children are shared by
	 * reference only when copyChildRefs is set. The prefix stack and default prefixes are not
	 * copied, and the copy is named "anonymous".
	 */
	public static AttributeBag copyOf(AttributeBag input, boolean copyChildRefs)
	{
		if ( input == null ) return null;

		AttributeBag bag = new AttributeBag();

		Hashtable srcNames = input.getNamespaces();
		Enumeration enKeys = srcNames.keys();

		while ( enKeys.hasMoreElements() )
		{
			String strPrefix = (String)enKeys.nextElement();
			bag.putNamespace(strPrefix, (String)srcNames.get(strPrefix));
		}

		enKeys = input.values.keys();

		while ( enKeys.hasMoreElements() )
		{
			String key = (String)enKeys.nextElement();
			// A fresh Vector means that appending to the copy's list leaves the input's list
			// unchanged.
			Vector newValue = new Vector((Vector)input.values.get(key));
			bag.setValues(key, newValue);
		}

      if ( copyChildRefs )
      {
         for ( int x = 0; x < input.children.size(); x++ )
         {
            AttributeBag child = (AttributeBag)input.children.elementAt(x);
            bag.children.add(child);
         }
      }

		return bag;
	}

   public AttributeBag()
   {
      this.name = "anonymous";
   }

   public AttributeBag(String name)
   {
      this.name = name;
   }

   /**
    * Null or empty arguments are ignored without error; binding a prefix that is already bound
    * replaces its URI.
    */
   public void putNamespace(String prefix, String uri)
   {
      if ( prefix == null || prefix.equals("") || uri == null || uri.equals("") )
         return;

      prefix = PathUtil.normalizePrefix(prefix);

      if ( prefix == null )
         return;

      namespaces.put(prefix, uri);
   }

   public void addChild(AttributeBag child)
   {
      // The test uses reference identity, so two distinct bags with equal contents are both added.
      for ( int x = 0; x < children.size(); x++ )
      {
         if ( (AttributeBag)children.get(x) == child )
            return;
      }

      children.add(child);
   }

   /**
    * Returns a new Vector holding the stack entries from bottom to top followed by the default
    * prefixes; findValues tries these same prefixes in the opposite group order, defaults first.
    */
   public Vector getPrefixPath()
   {
      Vector path = new Vector();

      for ( int x = 0; x < prefixStack.size(); x++ )
      {
         path.add(prefixStack.elementAt(x));
      }

      for ( int x = 0; x < defaultPrefixes.size(); x++ )
      {
         path.add(defaultPrefixes.elementAt(x));
      }

      return path;
   }


   /**
    * Appends to the key's list rather than replacing it; the key is built the same way as in
    * assignInternal, for example prefix "ns" and name "color" give "ns:color".
    */
   public void addValue(String attr, String value)
   {
      ParseState pa = PathUtil.parseAttribute(attr);
      if ( pa == null )
         throw new RSBException("rsb:item", "Invalid attribute name: '"+attr+"'.");

      if ( pa.wildcard || pa.indexed )
         throw new RSBException("rsb:item", "Attribute '"+attr+"' is a meta attribute used to find the number of values available. It cannot be set.");

      if ( value == null )
         throw new RSBException("rsb:item", "The value must not be null if it is to be added to the attribute '"+attr+"'.");

      String key;

      if ( pa.prefix == null )
      {
         key = pa.name;
      }
      else
      {
         key = pa.prefix + ":" + pa.name;
      }

      Vector vValues = (Vector)values.get(key);

      if ( vValues == null )
         vValues = new Vector();

      vValues.add(value);
      values.put(key, vValues);
   }

   public void removeAttribute(String attrPattern)
   {
      // Replaces the table instead of clearing it, so a Hashtable obtained earlier from getValues
      // keeps the old entries.
      if ( attrPattern == null || attrPattern.equals("*") || attrPattern.equals("*:*") )
      {
         values = new Hashtable();
         return;
      }

      // Only this bag's keys are matched, since children are never searched here.
      Vector vNames = matchNames(attrPattern, false);

      for ( int x = 0; x < vNames.size(); x++ )
      {
         values.remove(vNames.elementAt(x));
      }
   }

   public Hashtable getValues()
   {
      return values;
   }

   public void clearChildren()
   {
      children.clear();
   }

   public void setDefaultPrefixes(Vector prefixes)
   {
      defaultPrefixes = prefixes;
   }

   /**
    * Copies this bag's namespaces, then adds each name matched by pattern. With bChildren set,
    * names can come from children, but each name's values are resolved through findValues starting
    * at this bag, so a name held by both this bag and a child takes this bag's values.
    */
   public AttributeBag subset(String pattern, boolean bChildren)
   {
      AttributeBag sub = new AttributeBag();
      Enumeration enKeys = namespaces.keys();

      while ( enKeys.hasMoreElements() )
      {
         String strPrefix = (String)enKeys.nextElement();
         sub.putNamespace(strPrefix, (String)namespaces.get(strPrefix));
      }

      Vector vAttrNames = matchNames(pattern, bChildren);

      for ( int x = 0; x < vAttrNames.size(); x++ )
      {
         String attrName = (String)vAttrNames.elementAt(x);
         Vector vValues = findValues(attrName, bChildren);
         sub.setValues(attrName, new Vector(vValues));
      }
      return sub;
   }


   /**
    * The prefix argument is a namespace URI. Each bag resolves it against its own namespaces table
    * and then keeps the prefixed keys whose prefix is bound to that URI. Keys that start with '_'
    * and keys without a ':' are skipped.
    */
   private void collectPrefixMatches(String prefix, Hashtable matches, boolean searchChildren)
   {
      if ( inProgress )
         return;

      // The lookup runs before inProgress is set; only the key scan and the recursion into
      // children are guarded.
      Vector vPrefixes = findPrefixesForUri(prefix);
      inProgress = true;

      if ( vPrefixes.size() > 0 )
      {
         Enumeration enKeys = values.keys();

         while ( enKeys.hasMoreElements() )
         {
            String key = (String)enKeys.nextElement();
            if ( key.charAt(0) == '_' )
               continue;
            String keyPrefix = "";
            int x;

            if ( (x = key.indexOf(":")) != -1 )
            {
               keyPrefix = key.substring(0,x);
            }
            else
            {
               continue;
            }

            for ( int z = 0; z < vPrefixes.size(); z++ )
            {
               if ( keyPrefix.equals((String)vPrefixes.elementAt(z)) )
               {
                  // Matches are kept as Hashtable keys, so a key found in several bags appears
                  // only once.
                  matches.put(key, "");
               }
            }
         }
      }

      if ( searchChildren )
      {
         for ( int x = 0; x < children.size(); x++ )
         {
            AttributeBag child = (AttributeBag)children.elementAt(x);
            child.collectPrefixMatches(prefix, matches, searchChildren);
         }
      }
      inProgress=false;
   }


   /**
    * Adds every key in this bag, and in its children when searchChildren is set, whose prefix and
    * name both match pa; each match goes into matches as a key with an empty value.
    */
   public void collectMatches(ParseState pa, Hashtable matches, boolean searchChildren)
   {
      if ( inProgress )
         return;

      inProgress = true;

      Enumeration enKeys = values.keys();

      while ( enKeys.hasMoreElements() )
      {
         boolean bPrefixMatch = false, bNameMatch = false, bIndexMatch = false;
         String key = (String)enKeys.nextElement();
         String keyPrefix = "";
         String keyName = "";
         int x;
         int y;

         // The split is made at the first ':' unless an '@' comes before it. For "a@b:c" the ':'
         // at 3 follows the '@' at 1, so the whole key is the name. For "ns:a@b" the key splits
         // into prefix "ns" and name "a@b".
         if ( ( x = key.indexOf(":") ) != -1 )
         {
            if ( (y = key.indexOf("@") ) >= 0 && x > y )
            {
               x = -1;
            }
         }

         if ( x != -1 )
         {
            keyPrefix = key.substring(0,x);
            keyName = key.substring(x+1);
         }
         else
         {
            keyName = key;
         }

         if ( pa.prefix != null )
         {
            if ( WildcardMatcher.matches(keyPrefix, pa.prefix) )
            {
               bPrefixMatch = true;
            }
         }
         else
         {
            // With no prefix in the pattern, only unprefixed keys match, unless compatibility flag
            // 5 is on and the name is "*".
            if ( keyPrefix.equals("") )
               bPrefixMatch = true;


            if ( CompatFlags.isEnabled(5) && pa.name.equals("*") )
               bPrefixMatch = true;
         }

         // A null pattern name never matches, so no key is added.
         if ( pa.name != null )
         {
            if ( pa.wildcard )
            {
               if ( WildcardMatcher.matches(keyName, pa.name) )
                  bNameMatch = true;
            }
            else
            {
               if ( pa.name.equals(keyName) )
                  bNameMatch = true;
            }
         }

         if ( bPrefixMatch && bNameMatch )
         {
            Vector vValues = (Vector)values.get(key);
            // An indexed pattern with index -1 adds one entry per value; a key with 3 values adds
            // "key#1", "key#2" and "key#3".
            if ( pa.indexed && pa.index==-1 )
            {
               for ( x = 0; x < vValues.size(); x++ )
               {
                  matches.put(key + "#" + (x+1), "");
               }
            }
            else
            {
               matches.put(key, "");
            }
         }
      }

      if ( searchChildren )
      {
         for ( int x = 0; x < children.size(); x++ )
         {
            AttributeBag child = (AttributeBag)children.elementAt(x);
            child.collectMatches(pa, matches, searchChildren);
         }
      }

      inProgress = false;
   }

   /**
    * Namespaces and value lists from other overwrite entries with the same prefix or key; lists
    * are replaced by copies, not appended to. Child references are appended without the duplicate
    * check that addChild makes.
    */
   public void mergeFrom(AttributeBag other, boolean mergeChildren)
   {
      if ( other == null ) return;

      Hashtable srcNames = other.getNamespaces();
      Enumeration enKeys = srcNames.keys();

      while ( enKeys.hasMoreElements() )
      {
         String strPrefix = (String)enKeys.nextElement();
         putNamespace(strPrefix, (String)srcNames.get(strPrefix));
      }

      enKeys = other.values.keys();

      while ( enKeys.hasMoreElements() )
      {
         String key = (String)enKeys.nextElement();
         Vector newValue = new Vector((Vector)other.values.get(key));
         setValues(key, newValue);
      }

      // When both bags share one children Vector, which includes merging a bag into itself, adding
      // while iterating would grow the list on every step and never finish, so that case is
      // skipped.
      if ( mergeChildren && children != other.children )
      {
         for ( int x = 0; x < other.children.size(); x++ )
         {
            AttributeBag child = (AttributeBag)other.children.elementAt(x);
            children.add(child);
         }
      }
   }


   /** Another name for mergeFrom. */
   public void copyFrom(AttributeBag other, boolean mergeChildren)
   {
      mergeFrom(other, mergeChildren);
   }

   /**
    * Collects every prefix bound to uri, in Hashtable enumeration order, which is not defined; an
    * empty result makes the namespace lookups find nothing in this bag.
    */
   private Vector findPrefixesForUri(String uri)
   {
      Vector vPrefixes = new Vector();
      Enumeration enKeys = namespaces.keys();

      while ( enKeys.hasMoreElements() )
      {
         String prefix = (String)enKeys.nextElement();
         String currentUri = (String)namespaces.get(prefix);

         if ( currentUri.equals(uri) )
         {
            vPrefixes.add(prefix);
         }
      }
      return vPrefixes;
   }

   public String getValue(String attr)
   {
      // Children are searched as well.
      return getValueOf(attr, true);
   }

   public String getValueOf(String attr, boolean searchChildren)
   {
      ParseState pa = PathUtil.parseAttribute(attr);
      if ( pa == null ) return null;

      return resolveValue(pa, searchChildren);
   }

   /**
    * A wildcard returns the match count as a string, such as "3". Otherwise the values are looked
    * up, and an index of -1 returns their count. An index n returns the n-th value, counting from
    * 1, or null when there are fewer values. A name without an index must have at most one value.
    * For values ["a","b"], index 2 gives "b", index 3 gives null, and no index throws.
    */
   public String resolveValue(ParseState pa, boolean searchChildren)
   {
      String value = null;
      Vector vValues = null;
      Hashtable matches = null;

      if ( pa.wildcard )
      {
         if ( pa.byNamespace )
            throw new RSBException("rsb:item", "Invalid attribute name: '"+ pa.name +"'.");

         matches = new Hashtable();

         collectMatches(pa, matches, searchChildren);

         // Indexed wildcard patterns with index -1 add one entry per value in collectMatches, so
         // the count here is a count of values rather than of keys.
         value = ""+matches.size();
      }
      else
      {
         if ( pa.prefix == null )
         {
            vValues = findValues(pa.name, searchChildren);
         }
         else if ( pa.byNamespace )
         {
            vValues = findValuesInNamespace(pa.prefix, pa.name, searchChildren);
         }
         else
         {
            vValues = findValues(pa.prefix + ":" + pa.name, searchChildren);
         }

         if ( vValues != null )
         {
            if ( pa.indexed )
            {
               if ( pa.index == -1 )
               {
                  value = ""+vValues.size();
               }
               else if ( vValues.size() >= pa.index )
               {
                  value = (String)vValues.elementAt(pa.index-1);
               }
            }
            else
            {
               if ( vValues.size() > 1 )
                  throw new RSBException("rsb:item", "More than one value is available for the attribute '"+ pa.name +"'. Please be explicit by using a name of the form attrname#1.");

               if ( vValues.size() == 1 )
                  value = (String)vValues.elementAt(0);
            }
         }
      }

      return value;
   }

   /**
    * index counts from 1; an index larger than the number of values gives null rather than an
    * error.
    */
   public String getValueAt(String attr, boolean searchChildren, int index)
   {
      String value = null;
      Vector vValues = null;

      ParseState pa = PathUtil.parseAttribute(attr);
      if ( pa == null || pa.indexed || pa.wildcard )
         throw new RSBException("rsb:item", "Invalid attribute name: '"+attr+"'.");

      if ( index == 0 )
         throw new RSBException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");

      if ( pa.prefix == null )
      {
         vValues = findValues(pa.name, searchChildren);
      }
      else if ( pa.byNamespace )
      {
         vValues = findValuesInNamespace(pa.prefix, pa.name, searchChildren);
      }
      else
      {
         vValues = findValues(pa.prefix + ":" + pa.name, searchChildren);
      }

      if ( vValues != null && vValues.size() >= index )
      {
         value = (String)vValues.elementAt(index-1);
      }

      return value;
   }

   public String getValueAt(String attr, int index)
   {
      return getValueAt(attr, true, index);
   }

   public int countValues(String attr)
   {
      return countValuesOf(attr, true);
   }

   /**
    * A missing attribute counts 0. Index -1, or no index, gives the number of values. A specific
    * index gives 1 if that position exists and 0 otherwise; for 2 values, index 2 gives 1 and
    * index 5 gives 0.
    */
   public int countValuesOf(String attr, boolean searchChildren)
   {
      int count = 0;
      Vector vValues = null;

      ParseState pa = PathUtil.parseAttribute(attr);

      if ( pa == null || pa.wildcard )
         throw new RSBException("rsb:item", "Invalid attribute name: '"+attr+"'.");

      if ( pa.prefix == null )
      {
         vValues = findValues(pa.name, searchChildren);
      }
      else if ( pa.byNamespace )
      {
         vValues = findValuesInNamespace(pa.prefix, pa.name, searchChildren);
      }
      else
      {
         vValues = findValues(pa.prefix + ":" + pa.name, searchChildren);
      }

      if ( vValues != null )
      {
         if ( pa.indexed && pa.index != -1 )
         {
            if ( vValues.size() >= pa.index ) count = 1;
         }
         else
         {
            count = vValues.size();
         }
      }

      return count;
   }

   /**
    * The first hit wins, tried in this order: the exact key, then for unprefixed names each
    * default prefix, then each stacked prefix from bottom to top, then each child depth-first.
    * With defaultPrefixes ["a"], stack ["b"] and only "b:color" stored, "color" misses "a:color"
    * and finds "b:color". The stored Vector itself is returned, so editing it changes the bag.
    */
   public Vector findValues(String attr, boolean searchChildren)
   {
      Vector vValues = null;

      // Null here means this bag is already being searched further up the call chain.
      if ( inProgress ) return null;
      inProgress = true;

      int x = attr.indexOf(":");
      vValues = (Vector)values.get(attr);

      if ( vValues == null && x == -1 )
      {
         for ( int y = 0; y < defaultPrefixes.size(); y++ )
         {
            String prefix = (String)defaultPrefixes.elementAt(y);
            vValues = (Vector)values.get(prefix + ":" + attr);
            if ( vValues != null ) break;
         }
      }

      if ( vValues == null && x == -1 )
      {
         for ( int y = 0; y < prefixStack.size(); y++ )
         {
            String prefix = (String)prefixStack.elementAt(y);
            vValues = (Vector)values.get(prefix + ":" + attr);
            if ( vValues != null ) break;
         }
      }

      if ( vValues == null && searchChildren )
      {
         for ( int y = 0; y < children.size(); y++ )
         {
            AttributeBag child = (AttributeBag)children.elementAt(y);
            vValues = child.findValues(attr, searchChildren);
            if ( vValues != null ) break;
         }
      }

      inProgress = false;

      return vValues;
   }

   /**
    * The first argument is the namespace URI and the second the attribute name.
    */
   public Vector findValuesInNamespace(String namespace, String attr, boolean searchChildren)
   {
      // The first prefix bound to the URI whose "prefix:attr" key exists wins. Each child resolves
      // the URI against its own namespace table, so the same URI can use different prefixes at
      // each level.
      Vector vValues = null;

      if ( inProgress ) return vValues;
      inProgress = true;

      Vector vPrefixes = findPrefixesForUri(namespace);

      for ( int x = 0; x < vPrefixes.size(); x++ )
      {
         String prefix = (String)vPrefixes.elementAt(x);
         vValues = (Vector)values.get(prefix + ":" + attr);

         if ( vValues != null ) break;
      }

      if ( vValues == null && searchChildren )
      {
         for ( int x = 0; x < children.size(); x++ )
         {
            AttributeBag child = (AttributeBag)children.elementAt(x);
            vValues = child.findValuesInNamespace(namespace, attr, searchChildren);
            if ( vValues != null ) break;
         }
      }

      inProgress = false;

      return vValues;
   }

   public String firstValue(String attr, boolean searchChildren)
   {
      // Unlike resolveValue, several values are not an error; the first one is returned.
      Vector vValues = findValues(attr, searchChildren);
      if ( vValues == null || vValues.size() < 1 )
         return null;
      return (String)vValues.elementAt(0);
   }

   public Vector getChildren()
   {
      // Returns the live Vector, so changes made by the caller change this bag's children.
      return children;
   }

   public String getNamespace(String prefix)
   {
      String uri = null;

      // The prefix is normalized the same way as in putNamespace, so both calls use the same form
      // of the key.
      if ( (prefix = PathUtil.normalizePrefix(prefix)) == null )
         return null;

      uri = (String)namespaces.get(prefix);
      return uri;
   }

   public Hashtable getNamespaces()
   {
      // Returns the live table; copyOf, subset and mergeFrom read it directly.
      return namespaces;
   }

   public Vector findAllValues(String attr)
   {
      // Returns matching attribute names, not their values, and searches children.
      return matchNames(attr, true);
   }

   // a name starting with '@' selects the attributes whose prefix is bound to the given namespace
   public Vector matchNames(String name, boolean searchChildren)
   {
      // A null name matches every prefixed and unprefixed attribute.
      if ( name == null )
         name = "*:*";

      Hashtable matches = new Hashtable();
      ParseState pa = null;

      if ( name.charAt(0) == '@' )
      {
         collectPrefixMatches(name.substring(1), matches, searchChildren);
      }
      else
      {
         pa = PathUtil.parseAttribute(name);

         // A name that cannot be parsed gives an empty result rather than an error.
         if ( pa == null )
            return new Vector();

         collectMatches(pa, matches, searchChildren);
      }

      // hashtable to vector:
      Vector vNames = new Vector();
      // The order of the result follows Hashtable enumeration and is not defined.
      Enumeration enKeys = matches.keys();

      while ( enKeys.hasMoreElements() )
         vNames.add(enKeys.nextElement());

      return vNames;
   }

   /**
    * count must not be larger than the stack size, because Stack.pop throws EmptyStackException on
    * an empty stack.
    */
   public void popPrefixes(int count)
   {
      for ( int x = 0; x < count; x++ )
      {
         prefixStack.pop();
      }
   }

   public void pushPrefix(String prefix)
   {
      prefixStack.push(prefix);
   }

   public void removeNamespace(String prefix, String uri)
   {
      if ( prefix == null || prefix.equals("") || uri == null || uri.equals("") )
         return;

      prefix = PathUtil.normalizePrefix(prefix);

      if ( prefix == null )
         return;

      String currentUri = (String)namespaces.get(prefix);

      // The prefix is removed only if it is still bound to this URI, so a binding that was later
      // replaced is kept.
      if ( currentUri != null && currentUri.equals(uri) )
         namespaces.remove(prefix);
   }

   /**
    * Reports failure as false instead of throwing; assignInternal already returns false for its
    * own checks, and the catch also turns any other RSBException raised during assignment into
    * false.
    */
   public boolean tryAssign(String key, String value)
   {
      boolean result;

      try
      {
         result = assignInternal(key, value, true);
      }
      catch(RSBException e)
      {
         result = false;
      }
      return result;
   }

   public void assign(String key, String value)
   {
      assignInternal(key, value, false);
   }

   /**
    * With bOptional set, validation failures return false; otherwise they throw. A false return
    * also means a null value was given for an indexed name that has no values.
    */
   private boolean assignInternal(String attr, String value, boolean bOptional)
   {
      ParseState pa = PathUtil.parseAttribute(attr);

      if ( pa == null )
      {
         if ( bOptional )
            return false;

         throw new RSBException("rsb:item", "Invalid attribute name: '" + attr + "'.");
      }

      if ( pa.wildcard )
      {
         if ( bOptional )
            return false;
         throw new RSBException("rsb:item", "Attribute '"+ attr +"' is a meta attribute used to find the number of values available. It cannot be set.");
      }

      String key;

      if ( pa.prefix == null )
      {
         key = pa.name;
      }
      else
      {
         key = pa.prefix + ":" + pa.name;
      }

      Vector vValues = null;

      if ( pa.indexed )
      {
         vValues = (Vector)values.get(key);

         if ( vValues == null )
         {
            if ( value == null ) return false;
            vValues = new Vector();
         }

         if ( value != null )
         {
            // Index -1 appends. Index n pads the list with "" up to n entries and then sets entry
            // n. For ["a"], assigning index 3 gives ["a","",""] and then ["a","","c"].
            if ( pa.index == -1 )
            {
               vValues.add(value);
            }
            else
            {
               if ( pa.index > 4096 )
               {
                  if ( bOptional )
                     return false;

                  throw new RSBException("rsb:item", "An attribute cannot hold more than 4096 values.");
               }
               for ( int x = vValues.size(); x < pa.index; x++ )
               {
                  vValues.insertElementAt("", vValues.size());
               }
               vValues.setElementAt(value, pa.index - 1);
            }

            // The put is needed because the Vector may have been created just above.
            values.put(key, vValues);
         }
         else
         {
            // A null value with index n removes that entry and shifts later ones down, and the key
            // is dropped once its list is empty. The index > 0 test makes a null value with index
            // -1 do nothing.
            if ( vValues.size() >= pa.index && pa.index > 0 )
            {
               vValues.removeElementAt(pa.index - 1);

               if ( vValues.size() == 0 )
                  values.remove(key);
            }
         }
      }
      else
      {
         // A name without an index replaces all existing values with a single one, or removes the
         // key when the value is null.
         if ( value != null )
         {
            vValues = new Vector();
            vValues.insertElementAt(value, 0);
            values.put(key, vValues);
         }
         else
            values.remove(key);
      }
      return true;
   }

   /**
    * Same effect as a non-indexed assign, but the key is used exactly as given, without parsing or
    * validation.
    */
   public void setSingleValue(String key, String value)
   {
      Vector vValues = null;

      if ( value != null )
      {
         vValues = new Vector();
         vValues.insertElementAt(value, 0);
         values.put(key, vValues);
      }
      else
         values.remove(key);
   }

   /**
    * The key is used as given and a null value is ignored; values are appended, never replaced.
    */
   public void appendValue(String key, String value)
   {
      if ( value != null )
      {
         Vector vValues = (Vector)values.get(key);

         if ( vValues == null )
            vValues = new Vector();

         vValues.add(value);
         values.put(key, vValues);
      }
   }

   /**
    * The Vector is stored by reference, so later changes the caller makes to it show up in the
    * bag.
    */
   public void setValues(String key, Vector values)
   {
      if ( values != null )
         this.values.put(key, values);
      else
         this.values.remove(key);
   }

   public void setChildren(Vector children)
   {
      this.children = children;
   }

   public Vector getDefaultPrefixes()
   {
      return defaultPrefixes;
   }

   public void setValuesTable(Hashtable values)
   {
      this.values = values;
   }

   @Override
   public String toString()
   {
      // Writes one line per name matched by "*" in this bag and its children, as name=v1, v2
      // followed by " \r\n"; the values come from findValues starting at this bag.
      StringBuffer buffer = new StringBuffer();
      Vector _vNames = findAllValues("*");

      for ( int i = 0; i < _vNames.size(); i++ )
      {
         String name = (String)_vNames.get(i);

         buffer.append(name).append("=");

         Vector _vValues = findValues(name, true);

         for ( int j = 0; j < _vValues.size(); j++ )
         {
            buffer.append((String)_vValues.get(j));
            if ( j != _vValues.size() -1 )
               buffer.append(", ");
         }

         buffer.append(" \r\n");
      }

      return buffer.toString();
   }

}
