package com.torterex.internal.domain.tree;

/**
 * A state machine implementation of class TreeNodeBase
 */
class BranchState extends TreeStateBase
{
    public BranchState(TreeNodeBase node)
    {
        super(node);
    }

    @Override
    public boolean removeChild(TreeNodeBase node)
    {
        // ArrayList.remove drops only the first equal entry, so a node added twice is still a
        // branch after one removal.
        boolean removed = mNode.mChildren.remove(node);
        if (removed && mNode.mChildren.size() == 0) {
            // removed the last leaf.
            // transition to the LeafState
            mNode.setState(new LeafState(mNode));
        }
        return removed;
    }

    @Override
    public void accept(ITreeNodeVisitor visitor)
    {
        visitor.visitBranch(mNode);
    }
    @Override
    public void acceptAll(ITreeNodeVisitor visitor)
    {
        visitor.visitBranch(mNode);
        // Children get acceptAll, so this call covers this node and all of its
        // descendants.
        for (TreeNodeBase node : mNode.mChildren) {
            node.acceptAll(visitor);
        }
    }
}
