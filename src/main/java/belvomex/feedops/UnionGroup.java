package belvomex.feedops;

import java.util.ArrayList;

import belvomex.RSBItem;

/**
 * The items of feedUnion that share one signature: the first item, and the feed and channel of
 * each one.
 */
class UnionGroup
{
	public RSBItem item;
	public ArrayList sources = new ArrayList();
	public ArrayList links = new ArrayList();
	public ArrayList descriptions = new ArrayList();
	public ArrayList titles = new ArrayList();
	final Union union;

	UnionGroup(Union union)
	{
		this.union = union;
	}
}
