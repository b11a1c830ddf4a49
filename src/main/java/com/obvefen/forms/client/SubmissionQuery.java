package com.obvefen.forms.client;

import com.google.gdata.client.Query;

import java.net.URL;

/**
 * A query on a submissions feed: a filter such as {@code name eq 'x'} and an order such as
 * {@code $updated desc}, beside the usual max results and start index.
 */
public class SubmissionQuery extends Query {

    public static final String FILTER_PARAMETER = "filter";

    public static final String ORDERBY_PARAMETER = "orderby";

    public SubmissionQuery(URL feedUrl) {
        super(feedUrl);
    }

    /**
     * Sent as the filter query parameter, for example name eq 'x'. The expression is not checked
     * here.
     */
    public void setFilter(String filter) {
        setStringCustomParameter(FILTER_PARAMETER, filter);
    }

    public String getFilter() {
        return getStringCustomParameter(FILTER_PARAMETER);
    }

    public void setOrderby(String orderby) {
        setStringCustomParameter(ORDERBY_PARAMETER, orderby);
    }

    public String getOrderby() {
        return getStringCustomParameter(ORDERBY_PARAMETER);
    }
}
