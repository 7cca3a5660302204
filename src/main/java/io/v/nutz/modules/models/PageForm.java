/*
 * Paging form that falls back to page 1 with 10 rows when a request leaves those fields out.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
public class PageForm {

    private String searchKeyword;
    private Integer pageNumber = 1;
    private int pageSize = 10;
}
