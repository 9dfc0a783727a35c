package belvomex.feedops;

import java.util.ArrayList;

import belvomex.RSBItem;

/**
 * Holds one item and the feeds it came from; owner is fixed at construction.
 */
class DiffEntry
{
    public RSBItem item;

    public ArrayList sources;

    final Diff owner;

    DiffEntry(Diff diff)
    {
        owner = diff;
        sources = new ArrayList();
    }
}
