package kz.brareno.brareno.good;

import com.google.gson.annotations.SerializedName;

/**
 * One page of a paged answer: "to" is the position of the last record on this page, so more pages
 * remain while it is below total.
 */
public final class Pagination<T> {
    @SerializedName("current_page")
    private int currentPage;
    private int total;
    private int to;
    private T data;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotal() {
        return total;
    }

    public int getTo() {
        return to;
    }

    public T getData() {
        return data;
    }
}
