package belvomex.feedformatters;

/**
 * Writes the items as tab-separated values: csv's layout with tabs; a tab or line break inside a
 * value becomes a space, as TSV allows no quoting.
 */
public class tsv extends csv {

    public String info() {
        return "<rsb:info title='tsv' desc='Formats the items as tab-separated values.'>" +
            "<output desc='A header line and one line per item.'/>" +
            "</rsb:info>";
    }

    protected char separator() {
        return '\t';
    }

    protected String field(String s) {
        return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }
}
