/*
 * Formats items as console text in one of two modes set in configure: list mode (consoleMode 0)
 * prints each attribute of an item as a padded "name : value" line, and table mode (1) uses
 * columns fixed by the first item written. Each writeItem builds its header and value line in
 * fields, appends them to a buffer and writes the buffer at once. configure must therefore run
 * before the first item, and the table columns depend on which item comes first.
 */
package GalteDex;

import java.util.Arrays;
import java.util.Vector;

import belvomex.RSBException;

/**
 * The ConsoleResponse class writes output to a console.
 */

public class ConsoleResponse implements ResponseWriter {

    private int maxWidth = 25;

    private int consoleMode = 0;

    private int printedColumns = 0;

    /**
     * In table mode, holds the keys chosen from the first item; it stays null until then and is
     * reused for each later item so the columns stay aligned.
     */
    private Vector selectedKeys = null;

    private StringBuffer output = new StringBuffer();

    private int itemCount = 0;

    private String columnNames = "";

    private String valueLine = "";

    private void formatItem(AttributeBag item) {

        // Keys are sorted, so the list order and the table column order do not depend on the bag's
        // internal order.
        Vector keys = item.matchNames(null, false);

        int len = keys.size();

        String[] strArray = new String[len];
        for (int i = 0; i < keys.size(); ++i) {
            strArray[i] = (String) keys.elementAt(i);
        }
        Arrays.sort(strArray);

        if (consoleMode == 0) {
            valueLine += "\n  " + "##### Item " + itemCount + "#####\n";

            for (int i = 0; i < strArray.length; ++i) {
                String key = strArray[i];
                ParseState attrName = PathUtil.parseAttributeName(key);
                if (attrName != null) {
                    valueLine += "\n" + padColumn(key) + " : "
                            + joinValues(item.findValues(key, true));
                }
            }

        }
        else if (selectedKeys == null) {

            selectedKeys = new Vector();
            for (int i = 0; i < strArray.length; ++i) {
                String key = strArray[i];

                ParseState attrName = PathUtil.parseAttributeName(key);

                // Keys with the "rss" prefix are left out of the table, and each header shows the
                // bare name without its prefix.
                if (attrName != null && (attrName.prefix == null || !attrName.prefix.equals("rss"))) {
                    selectedKeys.add(key);
                    columnNames += padColumn(attrName.name);
                    valueLine += padColumn(joinValues(item.findValues(key, true)));
                    printedColumns++;
                }
            }

            // When the first item had only "rss" keys or keys that do not parse, every key is used
            // instead, with the raw key as the header where it does not parse.
            if (printedColumns == 0) {
                // Need to show at least one set of values.
                for (int i = 0; i < strArray.length; ++i) {
                    String key = strArray[i];

                    ParseState attrName = PathUtil.parseAttributeName(key);

                    selectedKeys.add(key);
                    columnNames += padColumn(attrName == null ? key : attrName.name);
                    valueLine += padColumn(joinValues(item.findValues(key, true)));
                    printedColumns++;
                }

            }

        }
        else {
            for (int i = 0; i < selectedKeys.size(); ++i) {
                String key = (String) selectedKeys.elementAt(i);
                valueLine += padColumn(joinValues(item.findValues(key, true)));
            }
        }

    }

    public void writeItem(ScriptContext sc, AttributeBag item) {

        printedColumns = 0;

        itemCount++;
        columnNames = "";
        valueLine = "";
        formatItem(item);
        if (itemCount == 1) {
            output.append(columnNames + "\n");
        }
        output.append(valueLine + "\n");
        writeOutput(sc);
    }

    public void flushOutput(ScriptContext sc) {
        writeOutput(sc);
    }

    private void writeOutput(ScriptContext sc) {

        try {
            byte[] bytes = BufferCodec.toTextBytes(output.toString());

            if (sc.output != null) {
                sc.output.write(bytes);
                sc.output.flush();
            }
            // The buffer is cleared even when there is no output stream, so text is discarded
            // rather than accumulated.
            output = new StringBuffer();
        }
        catch (Exception e) {
            throw new RSBException("rsb:console_repsonse",
                    "Unable to write to the console."
                    + "The write failed because of the following error."
                    + ConnectionException.getErrorMessage(e));
        }

    }

    private String joinValues(Vector vals) {

        String result = "";

        if (vals != null) {
            // A single value is shown as it is. Several values are joined with commas, and each
            // value escapes its own commas with '/' so the separators stay distinct.
            if (vals.size() == 1) {
                result = (String) vals.elementAt(0);
            }
            else {
                for (int i = 0; i < vals.size(); ++i) {
                    if (i != 0) {
                        result += ',';
                    }
                    result += PathUtil.escape((String) vals.elementAt(i),
                            new char[]{','}, '/');
                }
            }
        }

        return result;
    }

    private String padColumn(String value) {

        String col = value;

        // Values longer than maxWidth - 1 are cut to maxWidth - 6 characters plus " ...". With the
        // default width of 25, a 30-character value becomes 19 + 4 = 23 characters and is then
        // padded to 25: on the right in list mode, on the left in table mode.
        if (col.length() > (maxWidth - 1)) {
            col = col.substring(0, maxWidth - 6) + " ...";
        }

        while (maxWidth - col.length() > 0) {
            if (consoleMode == 0) {
                col = col + " ";
            }
            else {
                col = " " + col;
            }
        }
        return col;
    }

    public void writeError(ScriptContext sc, RSBException rsbError) {
        // Concatenating with "" turns a null message into the text "null" instead of failing.
        String errorMessage = "" + rsbError.getMessage();
        output.append("Error Code: " + rsbError.getCode() + "\n");
        output.append("Error Description: " + errorMessage + "\n");
        writeOutput(sc);
    }

    public void configure(ScriptContext sc) {
        if (sc.settings.tableMode) {
            consoleMode = 1;
        }

        String maxColWidth = sc.settings.columnWidth;

        if (maxColWidth != null) {
            int result = PathUtil.toInt(maxColWidth);
            // A width that parses to 0 keeps the current width, and any result below 10, including
            // a negative one, becomes 10, which keeps maxWidth - 6 positive for truncation.
            if (result != 0) {
                this.maxWidth = result;
            }
            if (this.maxWidth < 10) {
                this.maxWidth = 10;
            }
        }
    }

}
