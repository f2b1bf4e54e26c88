package com.torterex.internal.domain.tree;

/**
 * Encapsulation of using a state machine to manage updating a tree node
 */
public abstract class TreeStateBase
{
    protected final TreeNodeBase mNode;

    /**
     * @param node the node container for this state machine
     */
    public TreeStateBase(TreeNodeBase node)
    {
        mNode = node;
    }

    /**
     * Shared by both states. BranchState uses it as is, and LeafState adds the switch to
     * BranchState. Setting the level also renumbers the child's whole subtree.
     */
    public void addChild(TreeNodeBase node)
    {
        mNode.mChildren.add(node);
        node.setLevel(mNode.mLevel + 1);
    }

    public abstract boolean removeChild(TreeNodeBase node);

    /**
     * @param visitor invoke the correct node handler for this tree state
     */
    public abstract void accept(ITreeNodeVisitor visitor);
    
    /**
     * If a partial visit of a tree is undesirable.  e.g. if the the entire tree must be processed
     * 
     */
    public abstract void acceptAll(ITreeNodeVisitor visitor);
}
