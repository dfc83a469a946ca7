// Stand-in for SectionedRecyclerViewAdapter: a section given by its layouts.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {
    public StatelessSection(int itemResourceId) {
        super(SectionParameters.builder().itemResourceId(itemResourceId).build());
    }

    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(SectionParameters.builder().headerResourceId(headerResourceId).itemResourceId(itemResourceId).build());
    }

    public StatelessSection(int headerResourceId, int footerResourceId, int itemResourceId) {
        super(SectionParameters.builder().headerResourceId(headerResourceId).footerResourceId(footerResourceId)
                .itemResourceId(itemResourceId).build());
    }

    /**
     * The real constructor rejects loading, failed or empty layouts; this stub checks nothing.
     */
    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
