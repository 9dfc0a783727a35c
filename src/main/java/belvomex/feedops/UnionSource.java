package belvomex.feedops;

/**
 * One feed of feedUnion: fetches the feed with its own credentials and keeps copies of its items
 * and its channel meta.
 */
class UnionSource extends AuthItemListCallback
{
}
