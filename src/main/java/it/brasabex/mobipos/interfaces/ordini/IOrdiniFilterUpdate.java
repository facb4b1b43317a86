package it.brasabex.mobipos.interfaces.ordini;

import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniAbstract;

/**
 * A page of the online orders' dialog: it reloads its list with a filter, gives the filter in use,
 * and is told when it comes on screen.
 */
public interface IOrdiniFilterUpdate {
    void updateFilter(FilterItemOrdiniAbstract filter);

    FilterItemOrdiniAbstract getFilter();

    void setSelectedTab();
}
