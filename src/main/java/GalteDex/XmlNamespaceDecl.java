package GalteDex;

/**
 * Another name for NamespaceDecl.
 */
public class XmlNamespaceDecl extends NamespaceDecl
{
}
