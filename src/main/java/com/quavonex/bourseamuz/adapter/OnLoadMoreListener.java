/*
 * Callback an adapter invokes to request more list items.
 */
package com.quavonex.bourseamuz.adapter;

public interface OnLoadMoreListener {
    void onLoadMore();
}
