/*
 * Wraps a list view in a vertical layout whose first child is a header strip that grows as the
 * user drags down while the list is scrolled to its top, then slides closed and triggers a
 * refresh. dispatchTouchEvent routes each gesture: ACTION_DOWN records the start Y, ACTION_MOVE
 * decides whether to take over the drag and resize the header, and ACTION_UP or ACTION_CANCEL
 * either animates the header shut or returns to idle. Header height and the idle, pull, release
 * and loading state are shared fields changed through setRefreshViewHeight and changeState. Every
 * state change is reported through notifyStateChanged, either to a listener or by updating a text
 * header.
 */
package com.norsazo.cooper.project;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.R;

/**
 * View container to wrap an instance of an AbsListView (e.g. ListView or
 * GridView) for Pull-To-Refresh
 */
public class PullRefreshContainerView extends LinearLayout {
    /**
     * Header lifecycle: collapsed (idle), dragged open but short (pull), dragged past full height
     * (release), and open at full height (loading).
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_PULL = 1;

    public static final int STATE_RELEASE = 2;

    public static final int STATE_LOADING = 3;

    private AbsListView mList;

    private LinearLayout mHeaderContainer;

    private View mHeaderView;

    private Handler mHandler = new Handler();

    private int mState;

    /**
     * Current pixel height of the header container; it starts at 60 so that the first
     * setRefreshViewHeight(1) in init is not skipped by the equality check.
     */
    private int mCurRefreshViewHeight = 60;

    /**
     * Header height when the closing slide began; each animation step scales it by the
     * interpolated progress.
     */
    private int mLastMaxRefreshViewHeight = 0;

    /**
     * Given in dip and converted to pixels once in init; for example a density of 2 makes the full
     * header 120 px.
     */
    private int refreshViewHeight = 60; // dip

    /**
     * Closing-slide progress, counted down from 1 toward 0 in steps of 0.1.
     */
    private float animProgress = 0;

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Y at ACTION_DOWN; during a drag the requested header height is the current Y minus this
     * value.
     */
    private int mLastMotionY;

    /**
     * Y of the previous event passed to dispatchTouchEvent, so a move can be compared with the
     * step just before it.
     */
    private float mInterceptY;

    /**
     * Set to false once a drag has been taken over for the header; the closing ACTION_UP is then
     * consumed instead of being passed to the list.
     */
    private boolean mScrollingList = true;

    private OnActionListener mOnActionListener;

    private OnChangeStateListener mOnChangeStateListener;
    private View declaredHeader;

    public PullRefreshContainerView(Context context) {
        super(context);
        init(context);
    }

    public PullRefreshContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullRefreshContainerView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mState = STATE_IDLE;
        float density = context.getResources().getDisplayMetrics().density;
        refreshViewHeight = (int) (refreshViewHeight * density);

        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Container is vertical
        setOrientation(LinearLayout.VERTICAL);

        // The invisible head of the container
        mHeaderContainer = new LinearLayout(context);
        addView(mHeaderContainer);
        // Collapses the header to 1 px, the height that changeState uses for idle.
        setRefreshViewHeight(1);

        // When called from a constructor, declaredHeader has not yet been set, so a default text
        // header is installed; onFinishInflate may replace it.
        if (declaredHeader == null) {
            final TextView header = new TextView(context);
            header.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            header.setGravity(Gravity.CENTER);
            header.setText(R.string.label_pull_to_refresh);
            setRefreshHeader(header);
        }
    }

    @Override
    protected void onFinishInflate() {

        // Looks up the list and an optional header by the framework ids android.R.id.list and
        // android.R.id.hint in the inflated layout.
        final AbsListView absListView = (AbsListView) findViewById(android.R.id.list);
        declaredHeader = findViewById(android.R.id.hint);

        // setList takes the list out of its current position and re-adds it last, so it sits below
        // the header container.
        setList(absListView);

        if (declaredHeader != null) {
            // The header must leave this layout before it can become a child of the header
            // container.
            detachViewFromParent(declaredHeader);
            setRefreshHeader(declaredHeader);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keeps the previous Y before it is overwritten, so actionMove can measure movement since
        // the last event.
        final float lastY = mInterceptY;
        mInterceptY = ev.getY();

        // While loading, touches go straight to the children and the header is not resized.
        if (mState == STATE_LOADING) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int) ev.getY();
                mScrollingList = true;
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                return actionCancel(ev);
            case MotionEvent.ACTION_MOVE:
                return actionMove(ev, lastY);
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean actionCancel(MotionEvent ev) {
        // A drag released past full height slides the header shut and then starts loading; a
        // shorter drag simply collapses it.
        if (mState == STATE_RELEASE) {
            // slide the header closed
            animProgress = 1;
            mLastMaxRefreshViewHeight = mCurRefreshViewHeight;
            performSlideAnimationStep();
        } else {
            changeState(STATE_IDLE);
        }
        // If the header had taken over the drag, the up or cancel is consumed so the list does not
        // react to it.
        if (mScrollingList) {
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    private void performSlideAnimationStep() {
        if (animProgress > 0) {
            animProgress -= 0.1f;
            final float pos = interpolator.getInterpolation(animProgress);
            // With the default interpolator, a start height of 180 at progress 0.5 gives an
            // interpolation of 0.5, so the header is set to 90.
            final int height = (int) (mLastMaxRefreshViewHeight * pos);
            setRefreshViewHeight(height);
            // Schedules the next step 10 ms later on the main-thread handler, so the slide runs
            // without blocking.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    performSlideAnimationStep();
                }

            }, 10);
        } else {
            // Once progress reaches zero, refresh opens the header to full height in the loading
            // state.
            refresh();
            animProgress = 0f; // reset
        }
    }

    private boolean actionMove(MotionEvent ev, float lastY) {
        // The list counts as at its top when it is empty, or when item 0 is shown and its top edge
        // is at 0.
        if (mList.getFirstVisiblePosition() == 0
                && (mList.getChildCount() == 0 || mList.getChildAt(0).getTop() == 0)) {
            // Takes over the drag when the finger moved more than 5 px down since the previous
            // event, or when a pull is already in progress.
            if (mInterceptY - lastY > 5 || mState == STATE_PULL || mState == STATE_RELEASE) {
                mScrollingList = false;
                applyHeaderHeight(ev);
                return true;
            }
            mScrollingList = true;
            return super.dispatchTouchEvent(ev);
        } else {
            if (mScrollingList) {
                return super.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void applyHeaderHeight(MotionEvent ev) {
        final int historySize = ev.getHistorySize();

        // Replays the positions batched into this move event one by one, so the thresholds below
        // see each intermediate height.
        if (historySize > 0) {
            for (int h = 0; h < historySize; h++) {
                final int historicalY = (int) ev.getHistoricalY(h);
                final int curPos = historicalY - mLastMotionY;
                updateRefreshView(curPos);
            }
        } else {
            final int curPos = (int) ev.getY() - mLastMotionY;
            updateRefreshView(curPos);
        }
    }

    private void updateRefreshView(int pos) {
        // Upward or zero movement leaves the header as it is.
        if (pos <= 0) {
            return;
        }
        // Thresholds are checked against the height before this update; with a 120 px full height,
        // heights from 30 up to 119 count as pull.
        if (refreshViewHeight / 4 <= mCurRefreshViewHeight
                && mCurRefreshViewHeight < refreshViewHeight) {
            setRefreshViewHeight(pos);
            changeState(STATE_PULL);
        } else if (mCurRefreshViewHeight >= refreshViewHeight) {
            if (pos > refreshViewHeight) {
                // Past full height the extra drag is damped; with a full height of 120 and pos 240
                // this gives 120 + 120 * 120 / 240 = 180.
                pos = (int) (refreshViewHeight + (pos - refreshViewHeight)
                        * refreshViewHeight * 1.0f / (pos));
            }
            setRefreshViewHeight(pos);
            changeState(STATE_RELEASE);
        } else {
            // Below a quarter of full height the header just follows the finger, and the state is
            // not changed.
            setRefreshViewHeight(pos);
        }
    }

    private void setRefreshViewHeight(int height) {
        if (mCurRefreshViewHeight == height) {
            return;
        }

        // Height 1 uses 1x1 params, the collapsed form; any other height spans the full width.
        if (height == 1) {
            mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        } else {
            mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        mCurRefreshViewHeight = height;
    }

    /**
     * Idle and loading set a fixed height; pull and release keep the height set by the drag. The
     * listener is notified even when the state is unchanged.
     */
    private void changeState(int state) {
        switch (state) {
            case STATE_IDLE:
                setRefreshViewHeight(1);
                break;
            case STATE_LOADING:
                setRefreshViewHeight(refreshViewHeight);
                break;
            default:
        }
        mState = state;
        notifyStateChanged();
    }

    public void setList(AbsListView list) {
        // The previous list is removed from this container before the new one is stored.
        if (mList != null) {
            this.removeView(mList);
        }
        this.mList = list;
        if (list == null) {
            return;
        }
        // A view can have only one parent, so the list is detached from wherever it was first
        // placed.
        if (mList.getParent() != null) {
            ((ViewGroup) mList.getParent()).removeView(mList);
        }
        mList.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(mList);
    }

    public AbsListView getList() {
        return mList;
    }

    public void setRefreshHeader(View view) {
        if (mHeaderView != null) {
            mHeaderContainer.removeView(mHeaderView);
        }

        if (view == null) {
            throw new RuntimeException(
                    "Please supply a non-null header container.");
        }

        // Index 0 places the header above anything else in the header container.
        mHeaderContainer.addView(view, 0);
        mHeaderView = view;
    }

    public void refresh() {
        changeState(STATE_LOADING);
    }

    public void completeRefresh() {
        changeState(STATE_IDLE);
    }

    private void notifyStateChanged() {
        // A state listener replaces all default handling, including the automatic completeRefresh;
        // that caller must call completeRefresh itself.
        if (mOnChangeStateListener != null) {
            mOnChangeStateListener.onChangeState(this, mState);
        } else {
            if (mHeaderView instanceof TextView) {
                final TextView header = (TextView) mHeaderView;

                switch (mState) {
                    case STATE_IDLE:
                    case STATE_PULL:
                        header.setText(R.string.label_pull_to_refresh);
                        break;
                    case STATE_RELEASE:
                        header.setText(R.string.label_release_to_refresh);
                        break;
                    case STATE_LOADING:
                        header.setText(R.string.label_loading_message);
                        // With the default text header, the pull action runs synchronously and the
                        // header collapses to idle right after it returns.
                        if (mOnActionListener != null) {
                            mOnActionListener.performListPullAction();
                        }
                        completeRefresh();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public void setOnChangeStateListener(OnChangeStateListener onChangeStateListener) {
        mOnChangeStateListener = onChangeStateListener;
    }

    /**
     * The interpolator only shapes the closing slide in performSlideAnimationStep.
     */
    public void setInterprolator(Interpolator i) {
        interpolator = i;
    }

    public interface OnChangeStateListener {
        void onChangeState(PullRefreshContainerView view, int state);
    }

    public interface OnActionListener {
        void performListPullAction();
    }
}
