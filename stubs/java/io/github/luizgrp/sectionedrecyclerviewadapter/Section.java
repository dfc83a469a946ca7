// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp): one section of the list: an
// optional header, getContentItemsTotal() items and an optional footer, each from its layout.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Unlike the real Section, which also tracks a loading, loaded, failed or empty state with its own
 * layouts, this stub keeps only visibility, so every section shows its items as loaded.
 */
public abstract class Section {
    private boolean visible = true;
    boolean hasHeader;
    boolean hasFooter;
    Integer headerResourceId;
    Integer footerResourceId;
    int itemResourceId;

    protected Section(SectionParameters parameters) {
        this.itemResourceId = parameters.itemResourceId;
        this.headerResourceId = parameters.headerResourceId;
        this.footerResourceId = parameters.footerResourceId;
        this.hasHeader = parameters.headerResourceId != null;
        this.hasFooter = parameters.footerResourceId != null;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final boolean hasFooter() {
        return hasFooter;
    }

    public final Integer getHeaderResourceId() {
        return headerResourceId;
    }

    public final Integer getFooterResourceId() {
        return footerResourceId;
    }

    public final int getItemResourceId() {
        return itemResourceId;
    }

    /** Rows of this section: header + items + footer. */
    public final int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + getContentItemsTotal() + (hasFooter ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is the index of the item in this section, header not counted. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }
}
