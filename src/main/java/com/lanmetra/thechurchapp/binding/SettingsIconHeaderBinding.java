/*
 * Binds a HeaderItem's title and subtitle into the views of the settings_icon_header layout.
 * Setting the item, or a change to its title or subtitle, sets a bit in dirtyFlags (0x1 item, 0x2
 * subtitle, 0x4 title, 0x8 full refresh) and requests a rebind. executeBindings takes and clears
 * the bits under the lock and rewrites only the texts whose mask matches. A null item writes null
 * to both texts.
 */
package com.lanmetra.thechurchapp.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.BR;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

public class SettingsIconHeaderBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Id-only views: backgroundCircle in slot 3 and headerIcon in slot 4; unlike the bound views,
     * their tags are not cleared.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public final View backgroundCircle;

    public final LinearLayout container;

    public final ImageView headerIcon;

    public final TextView subtitle;

    public final TextView title;

    private HeaderItem item;
    /**
     * Starts with every bit set until the constructor's invalidateAll replaces it with 0x8.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.background_circle, 3);
        sViewsWithIds.put(R.id.header_icon, 4);
    }

    public SettingsIconHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // One observable local, the item, kept in slot 0.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.backgroundCircle = (View) bindings[3];
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.headerIcon = (ImageView) bindings[4];
        this.subtitle = (TextView) bindings[1];
        this.subtitle.setTag(null);
        this.title = (TextView) bindings[2];
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static SettingsIconHeaderBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout passes; any other tag throws.
        if (!"layout/settings_icon_header_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new SettingsIconHeaderBinding(bindingComponent, view);
    }

    /**
     * Returns true when a known property of the item changed; the all-properties id sets the item
     * bit.
     */
    private boolean onFieldChange(HeaderItem item, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
            case BR.subtitle: {
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    public void setItem(HeaderItem Item) {
        // Switches observation to the new item before storing it.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case BR.item: {
                setItem((HeaderItem) variable);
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
        String subtitleItem = null;
        String titleItem = null;
        HeaderItem item = this.item;

        // 0xf covers every bit, so any pending change reads the item; 0xb is full refresh,
        // subtitle or item, and 0xd is full refresh, title or item. Example: a title change gives
        // 0x4, so only 0xd matches and just the title text is rewritten.
        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xbL) != 0) {
                    if (item != null) {
                        subtitleItem = item.subtitle;
                    }
            }
            if ((dirtyFlags & 0xdL) != 0) {
                    if (item != null) {
                        titleItem = item.title;
                    }
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            this.subtitle.setText(subtitleItem);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.title.setText(titleItem);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    /**
     * Sets only the full-refresh bit, which both masks include, so both texts are rewritten on the
     * next pass.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }
}
