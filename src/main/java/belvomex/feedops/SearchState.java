package belvomex.feedops;

import java.util.ArrayList;

class SearchState
{
    public int scheme;

    public int kind;

    public String query;

    public boolean satisfied;

    public ArrayList results;
    final Search owner;

    /**
     * Starts at scheme 1, kind 0, not satisfied, with no results.
     */
    SearchState(Search search)
    {
        owner = search;
        scheme = 1;
        kind = 0;
        satisfied = false;
        results = new ArrayList();
    }
}
