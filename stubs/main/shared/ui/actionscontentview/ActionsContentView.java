package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the actions/content swiping view library, which no registry serves. Its first XML
 * child is the actions container, its second the content. Shown actions sit at the left, as wide as
 * the view less the actions spacing; the content then slides right so that the spacing of it stays
 * in view.
 */
public class ActionsContentView extends ViewGroup {
    private boolean actionsShown;
    private int swipingType;

    public ActionsContentView(Context context) {
        super(context);
    }

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionsContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewGroup getActionsContainer() {
        return (ViewGroup) getChildAt(0);
    }

    private View getContentContainer() {
        return getChildAt(1);
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    /**
     * The actions show at once, with no sliding animation as in the library.
     */
    public void showActions() {
        actionsShown = true;
        getActionsContainer().setVisibility(VISIBLE);
        requestLayout();
    }

    public void showContent() {
        actionsShown = false;
        getActionsContainer().setVisibility(INVISIBLE);
        requestLayout();
    }

    public void toggleActions() {
        if (actionsShown) {
            showContent();
        } else {
            showActions();
        }
    }

    /**
     * The type is stored but never read, so no swipe gesture opens or closes the actions here.
     */
    public void setSwipingType(int type) {
        swipingType = type;
    }

    public int getActionsSpacingWidth() {
        return getActionsSpacingInternal();
    }

    /**
     * The width beside the shown actions panel.
     */
    protected int getActionsSpacingInternal() {
        // This is fixed at 0 in this stub, whatever the layout sets, so the shown actions take the
        // full width and the content slides fully out of view.
        return 0;
    }

    /**
     * The width of the content that stays in view while the actions show.
     */
    protected int getSpacingInternal() {
        return 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getActionsContainer().setVisibility(INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getActionsContainer().measure(MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getActionsSpacingWidth()), MeasureSpec.EXACTLY), exactHeight);
        getContentContainer().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        View actions = getActionsContainer();
        actions.layout(0, 0, actions.getMeasuredWidth(), height);
        int offset = actionsShown ? Math.max(0, width - getSpacingInternal()) : 0;
        getContentContainer().layout(offset, 0, offset + width, height);
    }
}
