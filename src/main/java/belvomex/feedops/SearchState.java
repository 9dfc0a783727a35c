package belvomex.feedops;

import java.util.ArrayList;

class SearchState
{
    public int depth;

    public int index;

    public String query;

    public boolean caseSensitive;

    public ArrayList results;
    final Search owner;

    /**
     * Starts at depth 1, index 0, case-insensitive, with no results.
     */
    SearchState(Search search)
    {
        owner = search;
        depth = 1;
        index = 0;
        caseSensitive = false;
        results = new ArrayList();
    }
}
