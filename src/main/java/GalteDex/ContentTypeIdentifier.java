package GalteDex;

/**
 * The content-type identifier of a content info: an object identifier.
 */
class ContentTypeIdentifier extends ObjectIdentifier
{
}
