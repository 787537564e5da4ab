/*
 * Binds a HeaderItem, a text color and an icon resource to the views of the app_menu_icon_header
 * layout. Each setter, and each observed change to the item, sets a bit in dirtyFlags and requests
 * a rebind; executeBindings takes and clears the bits under the lock and updates only the views
 * whose mask matches. Bits: 0x1 item, 0x2 textColor, 0x4 iconRes, 0x8 subtitle, 0x10 hasSubtitle,
 * 0x20 title, 0x40 full refresh; 0x80 and 0x100 are set only in a local copy.
 */
package com.lanmetra.thechurchapp.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.ViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.BR;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

public class AppMenuIconHeaderBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Views with ids but no expressions, mapped to their slots in the bindings array; slots 0 to 4
     * come from binding tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public final View backgroundCircle;

    public final LinearLayout headerContent;

    public final ImageView headerIcon;

    public final ImageView subtitleIcon;

    public final TextView subtitle;
    private final RelativeLayout rootLayout;
    private final TextView title;

    private final View divider;

    private HeaderItem item;
    private int textColor;
    private int iconRes;
    /**
     * Starts with every bit set; the constructor's invalidateAll then narrows it to 0x40.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.header_content, 5);
        sViewsWithIds.put(R.id.background_circle, 6);
        sViewsWithIds.put(R.id.header_icon, 7);
    }

    public AppMenuIconHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // 1 is the count of observable locals; the item is registered in slot 0.
        super(bindingComponent, root, 1);
        // Eight slots: tagged views 0 to 4 and the id-only views 5 to 7.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.backgroundCircle = (View) bindings[6];
        this.headerContent = (LinearLayout) bindings[5];
        this.headerIcon = (ImageView) bindings[7];
        this.subtitleIcon = (ImageView) bindings[2];
        this.subtitleIcon.setTag(null);
        this.subtitle = (TextView) bindings[1];
        this.subtitle.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.title = (TextView) bindings[3];
        this.title.setTag(null);
        this.divider = (View) bindings[4];
        this.divider.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static AppMenuIconHeaderBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view not inflated from this layout.
        if (!"layout/app_menu_icon_header_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AppMenuIconHeaderBinding(bindingComponent, view);
    }

    /**
     * Maps a property change on the observed item to its bit; an unknown property returns false
     * and leaves the flags alone.
     */
    private boolean onFieldChange(HeaderItem item, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
            case BR.hasSubtitle: {
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.subtitle: {
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    dirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }

    public void setItem(HeaderItem Item) {
        // Moves observation to the new item, so changes to the previous one no longer reach
        // onFieldChange.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    /**
     * Returns whether the id belongs to this binding; textColor and iconRes are cast and unboxed,
     * so they must be Integers.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case BR.textColor: {
                setTextColor(((Integer) variable).intValue());
            }
            break;
            case BR.item: {
                setItem((HeaderItem) variable);
            }
            break;
            case BR.iconRes: {
                setIconRes(((Integer) variable).intValue());
            }
            break;
            default: {
                variableSet = false;
            }
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0 :
                return onFieldChange((HeaderItem) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int textColor = this.textColor;
        String subtitleItem = null;
        String titleItem = null;
        HeaderItem item = this.item;
        int iconRes = this.iconRes;
        int subtitleIconVisibility = View.VISIBLE;

        // 0x79 is the union of every bit that involves the item, so a change to only textColor or
        // iconRes skips reading it. Example: after setTextColor the flags are 0x2, only the 0x42
        // test passes, and just the title color is set.
        if ((dirtyFlags & 0x79L) != 0) {
            // 0x49 combines full refresh, subtitle and item.
            if ((dirtyFlags & 0x49L) != 0) {
                if (item != null) {
                    subtitleItem = item.subtitle;
                }
            }
            if ((dirtyFlags & 0x61L) != 0) {
                if (item != null) {
                    titleItem = item.title;
                }
            }
            // 0x51 combines full refresh, hasSubtitle and item; the branch bits 0x80 and 0x100 go
            // only into the local copy.
            if ((dirtyFlags & 0x51L) != 0) {
                boolean hasSubtitleItem = false;
                if (item != null) {
                    hasSubtitleItem = item.getHasSubtitle();
                }
                if ((dirtyFlags & 0x51L) != 0) {
                    if (hasSubtitleItem) {
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }

                // The subtitle icon is hidden exactly when the item has a subtitle; a null item
                // shows it.
                subtitleIconVisibility = hasSubtitleItem ? View.GONE : View.VISIBLE;
            }
        }

        if ((dirtyFlags & 0x51L) != 0) {
            this.subtitleIcon.setVisibility(subtitleIconVisibility);
        }
        if ((dirtyFlags & 0x49L) != 0) {
            this.subtitle.setText(subtitleItem);
        }
        // Title color and divider depend only on their own variable or a full refresh, through
        // 0x42 and 0x44.
        if ((dirtyFlags & 0x42L) != 0) {
            this.title.setTextColor(textColor);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            this.title.setText(titleItem);
        }
        if ((dirtyFlags & 0x44L) != 0) {
            // iconRes goes through a color-to-drawable converter, so it is used as a color value.
            ViewBindingAdapter.setBackground(this.divider, Converters.convertColorToDrawable(iconRes));
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.textColor);
        super.requestRebind();
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        synchronized (this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.iconRes);
        super.requestRebind();
    }

    /**
     * True while any bit still waits for executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x40L;
        }
        requestRebind();
    }
}
