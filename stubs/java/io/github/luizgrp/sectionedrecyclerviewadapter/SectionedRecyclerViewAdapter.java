// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp): a RecyclerView adapter made of
// sections, in the order added, each keyed by a tag. Visible sections lay out their header,
// items and footer one after another; each section has its own view types, inflates its own
// layouts and binds its rows (items get their index within the section).
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    /**
     * The real adapter reserves six view types per section, adding loading, failed and empty; here
     * only header, footer and loaded item exist, so each section's base number steps by three (0,
     * 3, 6).
     */
    private static final int VIEW_TYPE_QTY = 3;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> sectionViewTypeNumbers = new LinkedHashMap<>();
    private int viewTypeCount = 0;

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionViewTypeNumbers.put(tag, viewTypeCount);
        viewTypeCount += VIEW_TYPE_QTY;
    }

    public void removeSection(String tag) {
        sections.remove(tag);
        sectionViewTypeNumbers.remove(tag);
    }

    public void removeSection(Section section) {
        String found = null;
        for (Map.Entry<String, Section> e : sections.entrySet()) {
            if (e.getValue() == section) found = e.getKey();
        }
        if (found != null) removeSection(found);
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypeNumbers.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> e : sections.entrySet()) {
            Section section = e.getValue();
            if (!section.isVisible()) continue;
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = sectionViewTypeNumbers.get(e.getKey());
                int offset = position - start;
                if (section.hasHeader() && offset == 0) return base + VIEW_TYPE_HEADER;
                if (section.hasFooter() && offset == total - 1) return base + VIEW_TYPE_FOOTER;
                // Items here always get the loaded type; the real adapter picks loading, failed or
                // empty at this point from the section's state.
                return base + VIEW_TYPE_ITEM_LOADED;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<String, Integer> e : sectionViewTypeNumbers.entrySet()) {
            int base = e.getValue();
            if (viewType >= base && viewType < base + VIEW_TYPE_QTY) {
                Section section = sections.get(e.getKey());
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                switch (viewType - base) {
                    case VIEW_TYPE_HEADER: {
                        Integer res = section.getHeaderResourceId();
                        if (res == null) throw new NullPointerException("Missing 'header' resource id");
                        return section.getHeaderViewHolder(inflater.inflate(res, parent, false));
                    }
                    case VIEW_TYPE_FOOTER: {
                        Integer res = section.getFooterResourceId();
                        if (res == null) throw new NullPointerException("Missing 'footer' resource id");
                        return section.getFooterViewHolder(inflater.inflate(res, parent, false));
                    }
                    default:
                        return section.getItemViewHolder(inflater.inflate(section.getItemResourceId(), parent, false));
                }
            }
        }
        throw new IllegalArgumentException("Invalid viewType " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int offset = position - start;
                if (section.hasHeader() && offset == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else if (section.hasFooter() && offset == total - 1) {
                    section.onBindFooterViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, offset - (section.hasHeader() ? 1 : 0));
                }
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
