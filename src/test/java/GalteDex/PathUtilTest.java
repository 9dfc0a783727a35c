package GalteDex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import belvomex.RSBItem;

/**
 * The naming rules the engine rests on: attribute names, operation names, globs, lists, and the
 * 0-based RSBItem view of a 1-based bag.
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
    assertEquals("rsbops.ListOperations", PathUtil.resolveRef("rsbListOperations"));
    assertEquals("schedulerops.Start", PathUtil.resolveRef("schedulerStart"));
    assertNull(PathUtil.resolveRef("x.rsb"));
    assertNull(PathUtil.resolveRef("Read"));
  }

  @Test
  void globsListsAndEscapes() {
    assertTrue(PathUtil.matchesPattern("notes.txt", "*.txt"));
    assertFalse(PathUtil.matchesPattern("notes.txt", "*.csv"));
    assertTrue(PathUtil.matches("fileops.Read", "file*"));
    assertTrue(PathUtil.matches("anything", null));
    assertTrue(PathUtil.regexMatches("b+", "abbc"));

    Vector v = PathUtil.split("date, title ,,link", " ,");
    assertEquals(3, v.size());
    assertEquals("title", v.get(1));
    assertEquals(0, PathUtil.split(null, " ,").size());

    assertEquals("a/,b//c", PathUtil.escape("a,b/c", new char[] {','}, '/'));
    assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", PathUtil.xmlEncode("<a href=\"x\">&"));
    assertEquals("d" + File.separator + "f", PathUtil.combine("d", "f"));
    assertEquals("page.rst", PathUtil.getFileName("/app/dir/page.rst"));
    assertEquals("/app/dir", PathUtil.getDirectory("/app/dir/page.rst"));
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
