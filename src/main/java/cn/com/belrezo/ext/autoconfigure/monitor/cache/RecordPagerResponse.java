/*
 * Holds one page of cache change records together with the page number, page size and total count.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 缓存变化记录的分页结果
 */
@Data
@AllArgsConstructor
public class RecordPagerResponse<T> {

    private Integer page;

    private int pageSize;

    private int total;

    private List<T> records;
}
