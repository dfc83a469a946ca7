package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.util.Date;

/**
 * Dates shared by the server models. They use DateTypeAdapter explicitly so that any Gson,
 * including the plain one that stores lists in preferences, writes and reads them the same way.
 */
public class BaseDateModel implements Serializable {
    @Expose
    @JsonAdapter(DateTypeAdapter.class)
    protected Date createDate;
    @Expose
    @JsonAdapter(DateTypeAdapter.class)
    protected Date updateDate;
    @Expose
    @JsonAdapter(DateTypeAdapter.class)
    protected Date eatenDate;

    public BaseDateModel() {
    }
}
