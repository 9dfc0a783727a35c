package GalteDex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import belvomex.RSBItem;

/**
 * The naming rules the engine rests on: attribute names, operation names, and the 0-based
 * RSBItem view of a 1-based bag.
 */
class PathUtilTest {

  @Test
  void attributeNames() {
    ParseState pa = PathUtil.parseAttribute("rss:title#2");
    assertEquals("rss", pa.prefix);
    assertEquals("title", pa.name);
    assertTrue(pa.indexed);
    assertEquals(2, pa.index);

    pa = PathUtil.parseAttribute("feed#");
    assertTrue(pa.indexed);
    assertEquals(-1, pa.index);

    // a ':' after '@' is part of the name: console flags and @ns declarations stay whole
    pa = PathUtil.parseAttribute("@ns:x");
    assertNull(pa.prefix);
    assertEquals("@ns:x", pa.name);
    assertEquals("@", PathUtil.namespaceOf("@ctable"));
    assertEquals("rec", PathUtil.namespaceOf("rec:color"));
    assertNull(PathUtil.namespaceOf("color"));

    assertTrue(PathUtil.parseAttribute("rss:*").wildcard);
    assertTrue(PathUtil.parseAttribute("*:title").wildcard);
    assertNull(PathUtil.parseAttribute("a#0"));
    assertNull(PathUtil.parseAttribute("a#x"));
    assertNull(PathUtil.parseAttribute(":a"));
    assertNull(PathUtil.parseAttribute(""));
  }

  @Test
  void bagFollowsTheGrammar() {
    AttributeBag bag = new AttributeBag();
    bag.assign("feed#", "a");
    bag.assign("feed#", "b");
    bag.assign("rss:title", "t");
    assertEquals("2", bag.getValue("feed#"));
    assertEquals("b", bag.getValue("feed#2"));
    assertEquals("1", bag.getValue("rss:*"));
    assertThrows(belvomex.RSBException.class, () -> bag.assign("rss:*", "x"));
  }

  @Test
  void operationNames() {
    assertEquals("fileops.Read", PathUtil.resolveRef("fileRead"));
    assertNull(PathUtil.resolveRef("x.rsb"));
    assertNull(PathUtil.resolveRef("Read"));
  }

  @Test
  void itemIndexesAreZeroBased() {
    ScriptItem bag = new ScriptItem();
    RSBItem item = new ItemWrapper(bag);
    item.setAttr("feed", "a", 0);
    item.setAttr("feed", "b", 1);
    item.setAttr("feed", "c", -1);
    assertEquals("a", bag.getValueAt("feed", 1));
    assertEquals("b", item.getAttr("feed", 1));
    assertEquals("c", item.getAttr("feed", 2));
    assertEquals(3, item.getAttrCount("feed"));

    item.setAttr("rsb:name", "n");
    item.setAttr("rsb:id", "i");
    item.clearAttrs("rsb");
    assertNull(item.getAttr("rsb:name"));
    assertEquals(3, item.getAttrCount("feed"));
  }
}
