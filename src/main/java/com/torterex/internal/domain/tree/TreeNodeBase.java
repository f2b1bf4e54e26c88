package com.torterex.internal.domain.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is meant as a base class for any data type which needs to be represented as a tree.
 * 
 * Creating a tree from an existing class requires changing the class definition to extend this class.  
 *
 *  The constraints for being a tree node are:
 *     Each node can have 0 or 1 parent 
 *     Each node can have 0-n children 
 */
public abstract class TreeNodeBase
{
    /**
     * Every node starts as a leaf. The state objects switch it to branch and back as children come
     * and go.
     */
    private TreeStateBase mState = new LeafState(this);
    /**
     * Package-private so the state classes can change the list directly.
     */
    final List<TreeNodeBase> mChildren = new ArrayList<TreeNodeBase>();
    /**
     * Stays 0 for a root. A child gets its parent's level plus one when added.
     */
    int mLevel;

    public void addChild(TreeNodeBase node)
    {
        mState.addChild(node);
    }

    public boolean removeChild(TreeNodeBase node)
    {
        return mState.removeChild(node);
    }

    public List<TreeNodeBase> getChildren()
    {
        // A read-only view of the live list, so it reflects later adds and removes.
        return Collections.unmodifiableList(mChildren);
    }

    public int getChildCount()
    {
        return mChildren.size();
    }

    public boolean hasChildren()
    {
        return !mChildren.isEmpty();
    }

    /**
     * implementing class should expose public versions of this, that invoke this to call back the visitor with proper
     * context
     * 
     * @param visitor
     */
    public void accept(ITreeNodeVisitor visitor)
    {
        mState.accept(visitor);
    }

    /**
     * implementing class should expose public versions of this, that invoke this to call back the visitor with proper
     * context
     * If a partial visit of a tree is undesirable.  e.g. if the the entire tree must be processed
     * 
     * @param visitor
     */
    public void acceptAll(ITreeNodeVisitor visitor)
    {
        mState.acceptAll(visitor);
    }

    public int getLevel()
    {
        return mLevel;
    }

    /**
     * Renumbers the whole subtree, which costs one call for every node beneath this one.
     */
    void setLevel(int level)
    {
        mLevel = level;
        for (TreeNodeBase node : mChildren) {
            node.setLevel(mLevel + 1);
        }
    }

    void setState(TreeStateBase state)
    {
        mState = state;
    }
}
