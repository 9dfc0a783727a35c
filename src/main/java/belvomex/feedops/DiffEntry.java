package belvomex.feedops;

import java.util.ArrayList;

import belvomex.RSBItem;

/**
 * Holds one item and its child entries; owner is fixed at construction.
 */
class DiffEntry
{
    public RSBItem item;

    public ArrayList children;

    final Diff owner;

    DiffEntry(Diff diff)
    {
        owner = diff;
        children = new ArrayList();
    }
}
