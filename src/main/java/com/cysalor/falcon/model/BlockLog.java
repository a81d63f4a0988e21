/*
 * An immutable value for one row of the block_log table; each field goes into the column of the
 * same name.
 */
package com.cysalor.falcon.model;

/**
 * 一条拦截记录（来电的 content 为空）。
 */
public class BlockLog {

    public final String number;
    public final String reason;
    public final long time;
    public final String content;

    public BlockLog(String number, String reason, long time, String content) {
        this.number = number;
        this.reason = reason;
        this.time = time;
        this.content = content;
    }
}
