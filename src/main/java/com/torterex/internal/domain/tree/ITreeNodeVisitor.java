/*
 * Callbacks a tree node invokes, visitBranch when it has children, otherwise visitLeaf.
 */
package com.torterex.internal.domain.tree;

public interface ITreeNodeVisitor
{
    public void visitBranch(TreeNodeBase node);
    public void visitLeaf(TreeNodeBase node);
}
