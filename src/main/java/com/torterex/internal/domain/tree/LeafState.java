package com.torterex.internal.domain.tree;

/**
 * A state machine implementation of class TreeNodeBase
 */
class LeafState extends TreeStateBase
{
    public LeafState(TreeNodeBase node)
    {
        super(node);
    }

    @Override
    public void addChild(TreeNodeBase node)
    {
        // The child is added and its level set before the switch, so the new BranchState starts
        // with a non-empty list.
        super.addChild(node);
        // added the first child
        // transition to the BranchState
        mNode.setState(new BranchState(mNode));
    }
    
    @Override
    public boolean removeChild(TreeNodeBase node)
    {
        // can't remove anything any further
        // as this node doesn't have children
        return false;
    }

    @Override
    public void accept(ITreeNodeVisitor visitor)
    {
        visitor.visitLeaf(mNode);
    }
    @Override
    public void acceptAll(ITreeNodeVisitor visitor)
    {
        // A leaf has nothing below it, so acceptAll behaves the same as accept.
        visitor.visitLeaf(mNode);
    }
}
