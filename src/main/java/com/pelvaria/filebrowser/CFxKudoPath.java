/*
 * Represents a path as an immutable chain of (parent, name) links ending at the shared ROOT node.
 */
package com.pelvaria.filebrowser;

public class CFxKudoPath
{
    private CFxKudoPath parent;
    private String name;

    public CFxKudoPath(CFxKudoPath p, String n)
    {
        parent = p;
        name = n;
    }

    public static final CFxKudoPath ROOT = new CFxKudoPath(null, "/");

    public CFxKudoPath getParent()
    {
        return parent;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Builds the text recursively, and ROOT contributes nothing, so ROOT gives "", a child "a"
     * gives "/a", and its child "b" gives "/a/b". The chain must reach the ROOT instance itself,
     * which is compared by reference.
     */
    String getPathName()
    {
        return this == ROOT ? "" : parent.getPathName() + "/" + name;
    }
}
