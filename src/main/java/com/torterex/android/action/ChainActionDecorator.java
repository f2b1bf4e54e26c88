package com.torterex.android.action;

/**
 * Abstract implementation of the chain of responsibility pattern. Handlers
 * should override {@link #actionHelper(Object, BubbleActionCallback)} and
 * implement behavior. If the handler wishes to pass execution on to the next
 * step in the chain (the successor), it should trigger the callback from the
 * helper. This is done via
 * {@link BubbleActionCallback#onComplete(boolean)}, with the {@code boolean}
 * indicating if execution should continue to the successor.
 *
 * @param <T>
 *            The type of the action
 */
public abstract class ChainActionDecorator<T> implements IChainAction<T> {

    public static final String TAG = ChainActionDecorator.class.getSimpleName();

    /**
     * Callback from the helper implementation. Specifies if execution should
     * continue to the next handler in the chain.
     */
    public interface BubbleActionCallback {
        void onComplete(boolean shouldContinue);
    };

    private final IChainAction<T> mSuccessor;
    private final IChainAction<T> mOnCancelClick;

    /**
     * The successor is called without a null check, so it must be non-null whenever the helper can
     * report true. onCancel may be null.
     */
    public ChainActionDecorator(final IChainAction<T> successor, final IChainAction<T> onCancel) {
        mSuccessor = successor;
        mOnCancelClick = onCancel;
    }

    /**
     * The successor runs only when the helper calls onComplete(true). With false, the cancel
     * action runs if one was given. If the helper never calls back, the chain stops here without
     * running either one.
     */
    @Override
    public final void doAction(final T menuItem) {
        actionHelper(menuItem, new BubbleActionCallback() {

            @Override
            public void onComplete(final boolean shouldContinue) {
                if (shouldContinue) {
                    // Do next action
                    mSuccessor.doAction(menuItem);

                } else if (mOnCancelClick != null) {
                    // Chain was canceled.
                    mOnCancelClick.doAction(menuItem);
                }
            }
        });
    }

    /**
     * Perform this step, then call callback.onComplete exactly once to continue or stop the chain.
     */
    protected abstract void actionHelper(T menuItem, BubbleActionCallback callback);
}
